/*
 * Renders the overview page for one service, looked up by id, with its HTML description and links
 * as content and a single primary button in the footer. Services that require login get a sign-in
 * button; it sets a remembered flag, and the flag shows a sign-in dialog. Other services get an
 * Open… button. That button either opens the first connected instance's URL or starts a coroutine
 * that connects the service. The instance list is collected as Compose state, so the page
 * recomposes and changes its label and action when instances appear or disappear.
 */
package compose.views

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.manager.ServiceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums

import components.layout.View
import components.layout.ViewDelimiter

import compose.components.SignInToSpaceDialog
import compose.components.ToolLink
import compose.components.ToolLinksList
import compose.jewel.SimpleHtmlView

import jewel.Button

@Composable
fun ServiceOverview(serviceId: String) {
    val statisticsManager = LocalStatisticsManager.current
    val serviceManager = LocalServiceManager.current
    val spaceAccountManager = LocalAccountManager.current.space
    val t = LocalI18n.current
    val localScope = rememberCoroutineScope()
    val oSIntegration = LocalOsIntegration.current
    var shouldShowServiceAwareWindow by remember { mutableStateOf(false) }

    // The !! throws if the manager does not know the id, so callers must pass the id of a
    // registered service.
    val service = serviceManager.getService(serviceId)!!
    val isServiceInstancePresent = service.serviceInstances.collectAsState().value
    // True once at least one instance is connected. It picks the button label for login services
    // and the branch taken by Open….
    val enabled = isServiceInstancePresent.isNotEmpty()

    View(
        footerContent = if (service.requiresLogin) {
            {
                val text = if (enabled) {
                    t.tr("Sign in to another {{service}} instance…", "service" to service.info.value.name)
                } else {
                    t.tr("Sign in to {{service}}…", "service" to service.info.value.name)
                }
                // This only sets the flag. The dialog below is composed on the next recomposition.
                Button(text, onClick = { shouldShowServiceAwareWindow = true }, primary = true)
            }
        } else {
            {
                Button(
                    t.tr("Open…"), onClick = {
                        openServiceAction(
                            localScope,
                            enabled,
                            oSIntegration,
                            isServiceInstancePresent,
                            serviceManager,
                            serviceId
                        )
                    }, primary = true
                )
            }
        },
        content = {
            SimpleHtmlView(t.tr(service.info.value.productOverview.htmlDescription))
            ViewDelimiter()
            ToolLinksList {
                // The call returns a function, which is invoked at once inside the ToolLinksList
                // content.
                ServiceOverviewLinks(service, t, statisticsManager)()
            }
        },
    )

    // onSignIn and onSignUp only log usage events; onCancel alone hides the dialog and aborts the
    // pending login.
    if (shouldShowServiceAwareWindow) {
        SignInToSpaceDialog(onSignIn = { eventGenerator ->
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.servicesActions,
                {
                    action = FusEnums.UIAction.LOGIN
                    generator = eventGenerator
                })
        }, onSignUp = { eventGenerator ->
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.servicesActions,
                {
                    action = FusEnums.UIAction.REGISTER
                    generator = eventGenerator
                })
        }, onCancel = {
            shouldShowServiceAwareWindow = false
            spaceAccountManager.cancelLogin()
        })
    }
}

/**
 * Open… of a service that needs no login: opens a connected instance in the browser, or connects the
 * service when none is connected yet.
 */
private fun openServiceAction(
    scope: CoroutineScope,
    enabled: Boolean,
    osIntegration: OSIntegrationManager,
    instances: List<ServiceInstance>,
    serviceManager: ServiceManager,
    serviceId: String,
) {
    // The instance list is the snapshot taken when the button was composed. A true enabled means
    // that list was non-empty, so first() does not throw here. With two connected instances, only
    // the first one's URL is opened.
    if (enabled) {
        osIntegration.openUrl(instances.first().instanceUrl)
    } else {
        // The scope comes from rememberCoroutineScope, so the connect coroutine is cancelled if
        // ServiceOverview leaves the composition before connect finishes.
        scope.launch { serviceManager.connect(serviceId, DataloreServiceConfig(osIntegration)) }
    }
}
