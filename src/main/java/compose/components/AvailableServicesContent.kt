/*
 * Renders one row for each service that can be added, showing its live icon, name and description,
 * with a menu for disconnected services. Clicking a row first logs an add action. It then either
 * raises the shared sign-in dialog flag or connects the service in a coroutine on the given scope.
 * Other handlers, such as CancelSpaceSignInAction, reset that flag to false.
 */
package compose.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.layout.CollapsibleColumnScope
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import compose.navigation.Navigator

import jewel.ImageFromDataUrl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

/**
 * The constructor captures every collaborator the row click handlers use.
 */
@Suppress("LongParameterList")
internal class AvailableServicesContent(
    private val availableServices: List<Service<ServiceInstance>>,
    private val navigator: Navigator,
    private val i18n: I18n,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val localScope: CoroutineScope,
    private val serviceManager: ServiceManager,
    private val osIntegrationManager: OSIntegrationManager
) {

    /**
     * Invoked as the content lambda of a collapsible column, rendering one row per available
     * service.
     */
    @Composable
    operator fun invoke(scope: CollapsibleColumnScope) {
        // Rows follow the list's order, and an empty list renders no rows.
        availableServices.forEach { service ->
            val serviceInfo = service.info.collectAsState().value
            LargeItem(
                icon = {
                    ImageFromDataUrl(
                        serviceInfo.iconUrl,
                        contentDescription = i18n.tr("{{service}} logo", "service" to serviceInfo.name),
                        modifier = Modifier.size(it)
                    )
                },
                // A service that needs a sign-in opens the sign-in dialog; any other is connected
                // at once.
                onClick = {
                    statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                        action = FusEnums.UIAction.ADD
                        generator = FusEnums.UIGenerator.MOUSE
                        // The receiver's own service property is shadowed by the loop variable, so
                        // it is set through this.
                        this.service = service.fusId
                    }
                    if (service.requiresLogin) {
                        // Only the dialog's visibility is set here, and the sign-in itself starts
                        // elsewhere.
                        connectServiceDialogState.value = true
                    } else {
                        // connect runs as a coroutine, so the click handler returns at once, and
                        // the job is cancelled if localScope is cancelled.
                        localScope.launch {
                            serviceManager.connect(service.id, DataloreServiceConfig(osIntegrationManager))
                        }
                    }
                },
                title = {
                    ItemTitle(serviceInfo.name)
                },
                description = {
                    Text(i18n.tr(serviceInfo.description))
                },
                action = {
                    DisconnectedServiceMenu(serviceInfo)
                }
            )
        }
    }
}
