package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.Service
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.layout.CollapsibleColumnScope
import compose.components.layout.LargeItem
import compose.navigation.Navigator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

@Suppress("LongParameterList")
private class ServicesListItemsLambda(
    private val availableServices: List<Service<ServiceInstance>>,
    private val navigator: Navigator,
    private val i18n: I18n,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val localScope: CoroutineScope,
    private val serviceManager: ServiceManager,
    private val osIntegrationManager: OSIntegrationManager
) : @Composable CollapsibleColumnScope.() -> Unit {

    /**
     * Invoked as the content lambda of a collapsible column, rendering one expandable row per
     * available service.
     */
    @Composable
    override fun invoke(p1: CollapsibleColumnScope) {
        // One LargeItem is emitted per service in list order; an empty list renders nothing, and
        // the scope parameter is not used.
        availableServices.forEach { service ->
            val serviceInfo: ServiceInfo? = service.info.collectAsState().value
            LargeItem(
                icon = {
                    ItemIcon(
                        iconId = serviceInfo?.iconId,
                        alternativeIcon = "list-connected-chaperone-service",
                        scale = ItemIconScale.Small,
                        modifier = Modifier.size(22.dp).padding(6.dp)
                    )
                },
                onClick = {
                    navigator.navigate(
                        getLeafCategory(),
                        Page.ServiceDetails,
                        listOf(service.id)
                    )
                },
                title = {
                    Text(serviceInfo?.name.orEmpty())
                },
                content = {
                    ServicesListItems(
                        i18n = i18n,
                        localScope = localScope,
                        statusEvent = serviceInfo?.status,
                        serviceType = service.serviceType,
                        onInstancePicked = { instance ->
                            localScope.launch {
                                // Runs in localScope, so the pick outlives the click handler; the
                                // selection must finish before its returned URI can be opened.
                                val uri = serviceManager.selectServiceInstance(service, instance)
                                openSmartCodeUrl(osIntegrationManager, uri, statisticsManager)
                            }
                        },
                        isChaperone = service.serviceType == ServiceType.LocalProICV1,
                        connectService = {
                            statisticsManager.recordUIInteraction(
                                FusEnums.UIGenerator.ConnectSpaceButton,
                                FusEnums.UISource.ToolboxUI
                            )
                            connectServiceDialogState.value = true
                        },
                        statisticsManager = statisticsManager
                    )
                },
                endActions = {
                    ItemIcon(
                        iconId = "icons/expand.svg",
                        alternativeIcon = null,
                        scale = ItemIconScale.Small,
                        modifier = Modifier.size(13.dp),
                        contentDescription = i18n.getText("accounts.expand", arrayOf())
                    )
                }
            )
        }
    }
}
