/*
 * Renders the services screen: connected service instances, a collapsible group of services that
 * are not yet connected, and confirmation dialogs for disconnecting an instance and for signing in
 * to Space. ServicesList reads its managers from composition locals and collects the storage,
 * service-instance and project state. It narrows both lists with the same filter, and shows a
 * fallback message when both end up empty. Connected Space and Datalore instances are drawn as
 * large items with dropdown menus that map string item ids to callbacks. Two saveable state
 * holders are passed down to the list content and read back here to decide which dialog is shown.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalProjectManager
import com.jetbrains.toolbox.demo.LocalServiceManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

import components.layout.ScrollableColumn

import compose.components.layout.AccordionSwitch
import compose.components.layout.CollapsibleColumn
import compose.components.layout.ItemMenu
import compose.components.layout.LargeItem
import compose.components.layout.ItemTitle
import compose.components.layout.getTitleIconContent
import compose.jewel.cursor

import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.unit
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.ExternalLink
import jewel.icons.icon.SpaceLogo

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import navigation.LocalNavigator
import navigation.Screen

/**
 * The Space logo, drawn inline ahead of Space titles (titleSpaceIconContent).
 */
@Composable
fun SpaceIcon() =
        Icon(
            JewelIcon.SpaceLogo,
            contentDescription = null,
            tint = Color.Unspecified
        )

/**
 * Shown instead of the whole list when nothing matches. The bottom padding of DefaultTabHeight
 * shrinks the centring area, so the text sits above the true middle of the screen.
 */
@Composable
private fun NoServicesMessage() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(bottom = DefaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = LocalI18n.current.tr("No services found"),
            style = MaterialTheme.typography.subtitle1
        )
    }
}

/**
 * The filter is applied through matches() to connected instances and to available services alike.
 * onBrowseSpaceProjectsRequest is not called here; it is only passed through to
 * ServicesListContent.
 */
@Composable
fun ServicesList(
    filter: String = "",
    onBrowseSpaceProjectsRequest: (String) -> Unit = {}
) {
    val statisticsManager = LocalStatisticsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val projectsManager = LocalProjectManager.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Kept as a State object rather than a delegate, because the whole holder is passed to
    // ServicesListContent and read through .value when the expansion flag is initialised.
    val storage = storageManager.storage.collectAsState()
    val serviceInstances by serviceManager.serviceInstances.collectAsState()

    val coroutineScope = rememberCoroutineScope()
    // A null value hides the disconnect dialog, and a non-null instance is the one awaiting
    // confirmation. Child content and dialog actions receive these holders and set or clear them.
    val disconnectServiceDialogState = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    val connectServiceDialogState = rememberSaveable { mutableStateOf(false) }
    // Keyed on filter, so every filter change resets the flag: any non-empty filter forces the
    // group open, and an empty filter falls back to the stored displayAvailableServices. For
    // example, typing "sp" expands it even if the user collapsed it, and clearing the filter
    // restores the stored choice. Between filter changes, header clicks toggle it.
    var availableServicesExpandedState by remember(filter) { mutableStateOf(filter.isNotEmpty() || storage.value.displayAvailableServices) }
    val space = LocalAccountManager.current.space

    // Uses the unfiltered instances, so the connected group stays expanded even when the filter
    // hides every connected item.
    val displayConnectedGroup = serviceInstances.isNotEmpty()

    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // A service counts as available only if no instance's parent is that same object; the check is
    // by identity, not equality. If two Space instances share one parent, Space is dropped from
    // this list once, and the remaining services are then filtered.
    val availableServices = serviceManager.services.filter { service ->
        serviceInstances.all { it.parent !== service }
    }.filter { it.matches(filter) }
    // Returning here skips everything below, including collecting the project state, whenever
    // neither list has an entry.
    if (connectedServices.isEmpty() && availableServices.isEmpty()) {
        NoServicesMessage()
        return
    }

    val projects by projectsManager.state.collectAsState()

    val spaceInstances = connectedServices.filterIsInstance<SpaceServiceInstance>()
    // Maps each connected Space domain to whether any remote project has that domain; a domain
    // with no matching projects maps to false. Duplicate domains collapse to one key, but their
    // values are equal because each is computed from the domain alone.
    val spaceProjectsAvailabilityByInstanceDomain = spaceInstances.associate { instance ->
        instance.domain to projects.remoteProjects.any { it.domain == instance.domain }
    }

    ScrollableColumn(modifier = Modifier.fillMaxSize()) {
        AccordionSwitch(
            expanded = displayConnectedGroup
        ) {
            // ServicesListContent returns a composable lambda, which is invoked here at once.
            // AvailableServicesContent below is invoked the same way, with the column scope passed
            // as this.
            ServicesListContent(
                connectedServices,
                spaceProjectsAvailabilityByInstanceDomain,
                connectServiceDialogState,
                coroutineScope,
                statisticsManager,
                osIntegrationManager,
                disconnectServiceDialogState,
                storageManager,
                onBrowseSpaceProjectsRequest,
                storage
            )()
        }
        // The group is omitted entirely when every service is already connected or filtered out. A
        // header click flips the local flag first; the launched coroutine then writes the new
        // value into storage, so the choice outlives this composition.
        if (availableServices.isNotEmpty()) {
            CollapsibleColumn(
                expandedContent = {
                    AvailableServicesContent(
                    availableServices,
                    navigator,
                    i18n,
                    connectServiceDialogState,
                    statisticsManager,
                    coroutineScope,
                    serviceManager,
                    osIntegrationManager
                    )(this)
                },
                title = i18n.tr("Available"),
                expanded = availableServicesExpandedState,
                onHeaderClick = {
                    availableServicesExpandedState = !availableServicesExpandedState
                    coroutineScope.launch {
                        storageManager.storage.update { it.copy(displayAvailableServices = availableServicesExpandedState) }
                    }
                }
            )
        }
        // The wording depends on requiresLogin: services that need a login get "Sign out" texts,
        // and all others get "Remove" texts. Both actions receive the state holder so they can
        // clear it and close the dialog.
        disconnectServiceDialogState.value?.let { instance ->
            val requiresLogin = instance.parent.requiresLogin
            Dialog(
                primaryButton = if (requiresLogin) i18n.tr("Sign out") else i18n.tr("Remove"),
                onPrimaryAction = DisconnectServiceAction(serviceManager, instance, statisticsManager, disconnectServiceDialogState),
                title = if (requiresLogin) i18n.tr("Confirm Signing Out") else i18n.tr(
                    "Confirm Removal"
                ),
                text = if (requiresLogin) {
                    i18n.tr(
                        "Are you sure you want to sign out of {{service}}?",
                        "service" to instance.name
                    )
                } else {
                    i18n.tr(
                        "Are you sure you want to remove {{service}}?",
                        "service" to instance.name
                    )
                },
                dismissButton = i18n.tr("Cancel"),
                onDismissAction = CloseDisconnectDialogAction(disconnectServiceDialogState)
            )
        }
        // Cancelling closes the dialog and cancels any sign-in already in progress, so a late
        // sign-in result cannot apply once the dialog is gone.
        if (connectServiceDialogState.value) {
            // The sign-in and sign-up callbacks here only log a statistics event with the LOGIN or
            // REGISTER action and the generator supplied by the dialog.
            SignInToSpaceDialog(
                onSignIn = { statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) { action = FusEnums.UIAction.LOGIN; generator = it } },
                onSignUp = { statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) { action = FusEnums.UIAction.REGISTER; generator = it } },
                onCancel = CancelSpaceSignInAction(space, connectServiceDialogState)
            )
        }
    }
}

/**
 * The service info is collected from the parent's info flow, so the name and icon recompose when
 * it changes. Clicking the item always launches in the browser with the MOUSE generator, the same
 * as the menu's "browser" entry.
 */
@Composable
internal fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    val serviceInfo = instance.parent.info.collectAsState().value
    val i18n = LocalI18n.current
    LargeItem(
        title = {
            ItemTitle(
                title = serviceInfo.name
            )
        },
        onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
        icon = {
            ImageFromDataUrl(
                serviceInfo.iconUrl,
                contentDescription = i18n.tr("{{service}} logo", "service" to serviceInfo.name),
                modifier = Modifier.size(it)
            )
        },
        action = {
            ConnectedDataloreMenu(serviceInfo, onRunRequest, onDisconnectRequest)
        },
        description = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

/**
 * Unlike the Datalore item, a click here uses principalLauncher rather than always the browser.
 */
@Composable
internal fun ConnectedSpaceItem(
    instance: SpaceServiceInstance,
    projectsAvailable: Boolean,
    principalLauncher: Launcher,
    suppressOnboarding: Boolean,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onInstallAppRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    onBrowseProjectsRequest: (Boolean) -> Unit,
) {
    val i18n = LocalI18n.current
    // The menu's "Browse projects" entry calls onBrowseProjectsRequest(false), while the callout
    // passes its own Boolean through unchanged.
    LargeItem(
        title = {
            ItemTitle(
                title = instance.name,
                displayIcon = true,
                iconDescription = i18n.tr("{{service}} logo", "service" to "Space"),
                iconContent = titleSpaceIconContent
            )
        },
        onClick = { onRunRequest(principalLauncher, UIGenerator.MOUSE) },
        icon = {
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart
            ) {
                // Without a logo URL, a generated Avatar is drawn from the instance name, seeded
                // by instanceUrl; otherwise the logo image is loaded at the slot size given by
                // LargeItem.
                val logo = instance.logoUrl
                if (logo == null) {
                    Avatar(
                        instance.name,
                        size = it,
                        seed = instance.instanceUrl
                    )
                } else {
                    ImageFromDataUrl(
                        logo,
                        contentDescription = i18n.tr(
                            "{{organizationName}} logo",
                            "organizationName" to instance.name
                        ),
                        modifier = Modifier.size(it)
                    )
                }
                // The callout shares the TopStart-aligned Box with the logo, so it is laid over
                // the icon's corner. openInBrowser is true only when the principal launcher is the
                // browser.
                if (!suppressOnboarding) {
                    SpaceConnectedCallout(
                        projectsAvailable = projectsAvailable,
                        openInBrowser = principalLauncher == Launcher.Browser,
                        onBrowseProjectsRequest = onBrowseProjectsRequest
                    )
                }
            }
        },
        action = {
            ConnectedSpaceMenu(
                instance.parent.info.collectAsState().value,
                onRunRequest,
                { onBrowseProjectsRequest(false) },
                onInstallAppRequest,
                onAddAnotherInstanceRequest,
                onDisconnectRequest
            )
        },
        description = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

/**
 * The id between the icon tags must match a key in inlineIcons, so that TaggedText can swap the
 * tag for the external-link icon. The icon's modifier comes from TaggedText, with a size of 2
 * units added.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
    TaggedText(
        text =
        "$text [icon]link-icon[/icon]",
        modifier = Modifier.cursor(PointerIcon.Hand),
        inlineIcons = mapOf("link-icon" to {
            Icon(JewelIcon.ExternalLink, null, it.size(2.unit))
        })
    )
}

/**
 * Each entry carries a string that onItemClick matches in a when without an else branch, so
 * unmatched strings do nothing. The delimiter sets the destructive Remove entry apart, and that
 * entry is drawn in the onError colour.
 */
@Composable
private fun ConnectedDataloreMenu(
    serviceInfo: ServiceInfo,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        DropdownItem("browser", content = {
            Text(text = i18n.tr("Open in browser"))
            Spacer(Modifier.width(.25.unit))
            Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit))
        }),
        DropdownItem(
            i18n.tr("About {{service}}", "service" to serviceInfo.name),
            "about",
        ),
        DropdownItem.Delimiter,
        DropdownItem(
            "disconnect", content = {
                Text(i18n.tr("Remove…"), color = MaterialTheme.colors.onError)
            }
        ),
    )
    ItemMenu(
        tooltip = i18n.tr("{{service}} service actions", "service" to serviceInfo.name),
        items = items,
        onItemClick = {
            when (it) {
                "browser" -> onRunRequest(Launcher.Browser, UIGenerator.MOUSE)
                "about" -> navigator.navigate(Screen.ServiceOverview(serviceInfo.id))
                "disconnect" -> onDisconnectRequest()
            }
        }
    )
}

/**
 * Routing works as in the Datalore menu, with extra entries for browsing projects and for signing
 * in to another instance. Its destructive entry reads "Sign out…" rather than "Remove…".
 */
@Composable
private fun ConnectedSpaceMenu(
    serviceInfo: ServiceInfo,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onBrowseProjectsRequest: () -> Unit,
    onInstallAppRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        DropdownItem("browser", content = {
            Text(text = i18n.tr("Open in browser"))
            Spacer(Modifier.width(.25.unit))
            Icon(JewelIcon.ExternalLink, null, Modifier.size(2.unit))
        }),
        DropdownItem(i18n.tr("Browse projects"), "projects"),
        DropdownItem(
            i18n.tr(
                "Sign in to another {{service}} instance…",
                "service" to serviceInfo.name
            ), "another_instance"
        ),
        DropdownItem(
            i18n.tr("About {{service}}", "service" to serviceInfo.name), "about"
        ),
        DropdownItem.Delimiter,
        DropdownItem(
            "disconnect", content = {
                Text(i18n.tr("Sign out…"), color = MaterialTheme.colors.onError)
            }),
    )
    ItemMenu(
        tooltip = i18n.tr("{{service}} service actions", "service" to serviceInfo.name),
        items = items,
        onItemClick = {
            when (it) {
                "browser" -> onRunRequest(Launcher.Browser, UIGenerator.MOUSE)
                "install" -> onInstallAppRequest()
                "another_instance" -> onAddAnotherInstanceRequest()
                "about" -> navigator.navigate(Screen.ServiceOverview(serviceInfo.id))
                "projects" -> onBrowseProjectsRequest()
                "disconnect" -> onDisconnectRequest()
            }
        }
    )
}

/**
 * Offers a single About entry, which opens the service overview for serviceInfo.id.
 */
@Composable
internal fun DisconnectedServiceMenu(serviceInfo: ServiceInfo) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        DropdownItem(
            i18n.tr("About"), "about",
        ),
    )
    ItemMenu(
        tooltip = i18n.tr("{{service}} service actions", "service" to serviceInfo.name),
        items = items,
        onItemClick = {
            when (it) {
                "about" -> navigator.navigate(Screen.ServiceOverview(serviceInfo.id))
            }
        }
    )
}
