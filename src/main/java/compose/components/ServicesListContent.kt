/*
 * Renders a Compose column with one entry per connected SpaceServiceInstance or
 * DataloreServiceInstance and wires each entry's callbacks to shared dialog state, persisted
 * storage, browser opening and usage statistics. ServicesListContent is itself a composable
 * function object that reads its constructor inputs on each invocation. Run requests go to
 * ServicesListSpaceOpen, which launches its own coroutine in localScope, or to
 * ServicesListDataloreLaunch, which the caller wraps in localScope.launch. Both log a
 * servicesOpenWebsite event before calling openUrl. Disconnect and add-instance requests only
 * write the MutableState fields, so any dialog must observe those states to react.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected; every dependency arrives through the constructor.
 */
internal class ServicesListContent(
    private val connectedServices: List<ServiceInstance>,
    private val spaceProjectsAvailabilityByInstanceDomain: Map<String, Boolean>,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val localScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val disconnectServiceDialogState: MutableState<ServiceInstance?>,
    private val storageManager: StorageManager,
    private val onBrowseSpaceProjectsRequest: (String) -> Unit,
    private val storage: State<Storage>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With an empty connectedServices, or one holding only other service types, the column
        // contains just the trailing spacer.
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the first Space item shows the onboarding callout (idx > 0 suppresses it), and
            // service types other than Space and Datalore are skipped.
            connectedServices.forEachIndexed { idx, service ->
                when (service) {
                    is SpaceServiceInstance -> {
                        // projectsAvailable is true only when the map holds true for this domain; a
                        // missing domain counts as false.
                        ConnectedSpaceItem(
                            instance = service,
                            projectsAvailable = spaceProjectsAvailabilityByInstanceDomain[service.domain] == true,
                            principalLauncher = Launcher.Browser,
                            suppressOnboarding = idx > 0,
                            onRunRequest = ServicesListSpaceOpen(localScope = localScope, statisticsManager = statisticsManager, osIntegrationManager = osIntegrationManager, connectedSpaceServiceInstance = service),
                            onInstallAppRequest = ServicesListNoOpAction(),
                            onAddAnotherInstanceRequest = remember(connectServiceDialogState) {
                                { connectServiceDialogState.value = true }
                            },
                            onDisconnectRequest = { disconnectServiceDialogState.value = service },
                            onBrowseProjectsRequest = { isBrowser ->
                                if (isBrowser) {
                                    // The browser choice opens the instance URL with "/p" appended
                                    // and does not touch storage or the in-app project list.
                                    val projectUrl = "${service.instanceUrl}/p"
                                    osIntegrationManager.openUrl(projectUrl)
                                } else {
                                    // Persist that the project list is shown for this domain before opening it
                                    if (storage.value.displayProjectLists[service.domain] != true) {
                                        // Copies the snapshot map so the State value is never
                                        // mutated in place, then sets this domain to true; for
                                        // example, {a=true} plus domain b gives {a=true, b=true}.
                                        val displayProjectLists = storage.value.displayProjectLists.toMutableMap().apply {
                                            put(service.domain, true)
                                        }
                                        // copy keeps every other Storage field and replaces only
                                        // displayProjectLists with the map built above.
                                        storageManager.storage.update { oldData ->
                                            oldData.copy(
                                                displayProjectLists = displayProjectLists
                                            )
                                        }
                                    }
                                    // Reached whether or not the storage write ran, so a domain
                                    // already marked true still navigates to its project list.
                                    onBrowseSpaceProjectsRequest(service.domain)
                                }
                            }
                        )
                    }

                    is DataloreServiceInstance -> {
                        // The first onRunRequest argument is ignored; only the generator is
                        // forwarded, and it becomes buttonId for the statistics event.
                        ConnectedDataloreItem(
                            instance = service,
                            onRunRequest = { _, generator ->
                                localScope.launch {
                                    ServicesListDataloreLaunch(
                                        statisticsManager = statisticsManager,
                                        osIntegrationManager = osIntegrationManager,
                                        connectedDataloreInstance = service,
                                        buttonId = generator
                                    )
                                }
                            },
                            onDisconnectRequest = { disconnectServiceDialogState.value = service }
                        )
                    }

                    else -> Unit
                }
            }
            // Added after the last entry on every invocation, including when nothing above it was
            // drawn.
            Spacer(modifier = Modifier.height(4.5.unit))
        }
    }

}

/**
 * Opens a Space instance in the browser, as its principal launcher, and reports the click.
 */
internal class ServicesListSpaceOpen(
    private val localScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val connectedSpaceServiceInstance: SpaceServiceInstance,
) : (Launcher, FusEnums.UIGenerator) -> Unit {
    /**
     * The launcher argument is ignored; this always opens instanceUrl, matching the Browser
     * principal launcher passed by ServicesListContent.
     */
    override fun invoke(launcher: Launcher, generator: FusEnums.UIGenerator) {
        localScope.launch {
            // Logging comes first in the same coroutine, so if it throws, the URL is not opened.
            statisticsManager.logger.logVararg(Fus.Counters.UI.servicesOpenWebsite) {
                action = FusEnums.UIAction.OPEN
                this.generator = generator
                source = FusEnums.UISource.SERVICE_TAB
                // The statistics service id comes from the instance's parent, not from the
                // instance itself.
                service = connectedSpaceServiceInstance.parent.fusId
            }
            osIntegrationManager.openUrl(connectedSpaceServiceInstance.instanceUrl)
        }
    }
}

/**
 * For requests this list has nothing to do for.
 */
internal class ServicesListNoOpAction : () -> Unit {
    /**
     * Fills a required callback slot; calling it has no effect.
     */
    override fun invoke() {}
}

/**
 * Opens a Datalore instance in the browser and reports the click.
 */
internal fun ServicesListDataloreLaunch(
    statisticsManager: StatisticsManager,
    osIntegrationManager: OSIntegrationManager,
    connectedDataloreInstance: DataloreServiceInstance,
    buttonId: FusEnums.UIGenerator,
) {
    // Records the same event fields as ServicesListSpaceOpen. Unlike that class, it launches no
    // coroutine of its own and runs where the caller invokes it.
    statisticsManager.logger.logVararg(Fus.Counters.UI.servicesOpenWebsite) {
        action = FusEnums.UIAction.OPEN
        generator = buttonId
        source = FusEnums.UISource.SERVICE_TAB
        service = connectedDataloreInstance.parent.fusId
    }
    // Opened only after the logging call returns, so a failure in logging skips opening the page.
    osIntegrationManager.openUrl(connectedDataloreInstance.instanceUrl)
}
