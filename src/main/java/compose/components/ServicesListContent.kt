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
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import jewel.getUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A composable object with its dependencies passed in through the constructor, which draws one row
 * per connected service and opens the dialogs through the given MutableState values.
 */
class ServicesListContent(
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
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Only the first item is drawn without a divider (idx > 0), and service types other
            // than Space and Datalore are skipped.
            connectedServices.forEachIndexed { idx, service ->
                when (service) {
                    is SpaceServiceInstance -> {
                        // isOnPremises is true only when the map holds true for this domain; a
                        // missing domain counts as false.
                        ConnectedSpaceItem(
                            connectedSpaceServiceInstance = service,
                            isOnPremises = spaceProjectsAvailabilityByInstanceDomain[service.domain] == true,
                            defaultLauncher = Launcher.Browser,
                            withDivider = idx > 0,
                            launchSpaceServiceInstance = ServicesListSpaceOpen(localScope = localScope, statisticsManager = statisticsManager, osIntegrationManager = osIntegrationManager, connectedSpaceServiceInstance = service),
                            onLauncherChanged = ServicesListNoOpAction(),
                            onConnectNewServiceRequested = remember(connectServiceDialogState) {
                                { setConnectServiceDialogState(connectServiceDialogState, newState = true) }
                            },
                            onDisconnectRequested = { setDisconnectServiceDialogState(disconnectServiceDialogState, serviceInstance = service) },
                            onBrowseSpaceProjectsRequested = { isBrowser ->
                                if (isBrowser) {
                                    val projectUrl = "${service.instanceUrl}/p"
                                    osIntegrationManager.openUrl(projectUrl)
                                } else {
                                    // Persist that the project list is shown for this domain before opening it
                                    if (storage.value.displayProjectLists[service.domain] != true) {
                                        // The copy is built from the snapshot in storage.value and
                                        // replaces the whole map, so a domain flag written to
                                        // storageManager.storage after that snapshot was taken is
                                        // lost.
                                        val displayProjectLists = storage.value.displayProjectLists.toMutableMap().apply {
                                            put(service.domain, true)
                                        }
                                        storageManager.storage.update { oldData ->
                                            oldData.copy(
                                                displayProjectLists = displayProjectLists
                                            )
                                        }
                                    }
                                    // The request is sent whether or not storage was updated, so
                                    // the project list opens even when the flag was already set.
                                    onBrowseSpaceProjectsRequest(service.domain)
                                }
                            }
                        )
                    }

                    is DataloreServiceInstance -> {
                        ConnectedDataloreItem(
                            connectedDataloreServiceInstance = service,
                            launchDataloreServiceInstance = { _, generator ->
                                localScope.launch {
                                    // The Datalore launch runs in localScope, so it ends if that
                                    // scope is cancelled, and the first callback argument is
                                    // ignored.
                                    ServicesListDataloreLaunch(
                                        statisticsManager = statisticsManager,
                                        osIntegrationManager = osIntegrationManager,
                                        connectedDataloreInstance = service,
                                        buttonId = generator
                                    )
                                }
                            },
                            onDisconnectRequested = { setDisconnectServiceDialogState(disconnectServiceDialogState, serviceInstance = service) }
                        )
                    }

                    else -> Unit
                }
            }
            Spacer(modifier = Modifier.height(getUnit(4.5)))
        }
    }

}
