/*
 * Shows an invitation to join an organization described by a suggested machine config: the company
 * name and logo, the server link, an optional certificate tooltip, a data-collection notice, and
 * Log in and Reject buttons. Services come from composition locals, and the active enterprise
 * account is collected as state. Log in runs logIn in the config manager's coroutine scope: it
 * accepts the config, starts a login when one is needed, then closes the invitation. Reject and
 * the back hotkey only call done(), so the config is not accepted.
 */
package compose.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalEnterpriseInvitationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion

import components.layout.ViewTopSpacer
import components.layout.DefaultViewContentPaddings

import compose.components.Link
import compose.components.TaggedText
import compose.components.form.ContextHelp
import compose.components.layout.VerticalZebra
import compose.jewel.HotkeyEffect
import compose.navigation.navigateBack

import jewel.Button
import jewel.Icon
import jewel.ImageFromDataUrl
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Lock

import kotlinx.coroutines.launch

/**
 * Builds the whole view from machineConfig; it keeps no state of its own except the tooltip flag.
 */
@Composable
fun ProposeEnterpriseConfig(machineConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    val configManager = LocalEnterpriseConfigManager.current
    val invitationManager = LocalEnterpriseInvitationManager.current
    val accountManager = LocalAccountManager.current
    val i18n = LocalI18n.current
    val layoutDirection = LocalLayoutDirection.current
    val osIntegrationManager = LocalOsIntegration.current
    val enterprise = accountManager.enterprise
    // Reading the collected value makes this composable recompose when the active account changes,
    // so the Log in handler captures the account from the latest composition.
    val activeAccount = enterprise.activeAccount.collectAsState().value

    // The back hotkey has the same effect as Reject: the invitation closes and
    // acceptConfigFromLink is never called.
    HotkeyEffect(navigateBack) {
        invitationManager.done()
    }

    // Start and end padding are resolved for the current layout direction, so they swap sides in
    // right-to-left layouts; top padding is set to zero.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = DefaultViewContentPaddings.calculateStartPadding(layoutDirection),
                top = 0.unit,
                end = DefaultViewContentPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultViewContentPaddings.calculateBottomPadding(),
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewTopSpacer(MaterialTheme.colors.background)
        // Centers all the content vertically and horizontally, with 1 unit between each pair of
        // children.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(1.unit, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            Text(
                i18n.tr("Welcome to Toolbox Enterprise"),
                style = MaterialTheme.typography.h1
            )

            ImageFromDataUrl(
                machineConfig.config.companyLogoUrl,
                "",
                modifier = Modifier.size(16.unit),
            )

            // The company name fills the placeholder and is rendered in bold through the [b] tag.
            TaggedText(
                i18n.tr(
                    "You are joining [b]{{companyName}}[/b]",
                    "companyName" to machineConfig.config.companyName,
                )
            )

            Row(verticalAlignment = Alignment.Bottom) {
                // The lock icon and its tooltip appear only when the trust store holds at least
                // one entry.
                if (machineConfig.config.httpsTrustStore.any()) {
                    // This state is remembered inside the branch, so it starts closed again
                    // whenever the branch leaves and re-enters composition.
                    val contextHelpOpenState = remember { mutableStateOf(false) }

                    // The open and dismiss lambdas are remembered against the state object, so
                    // recomposition passes the same instances.
                    ContextHelp(
                        expanded = contextHelpOpenState.value,
                        onOpenRequest = remember(contextHelpOpenState) { { contextHelpOpenState.value = true } },
                        onDismissRequest = remember(contextHelpOpenState) { { contextHelpOpenState.value = false } },
                        modifier = Modifier.width(396.dp),
                        tooltip = {
                            VerticalZebra(1.unit) {
                                with(CertificateInfoList(machineConfig, i18n)) { invoke() }
                            }
                        }
                    ) {
                        Icon(
                            Icon.Lock,
                            contentDescription = i18n.tr("Certificate info"),
                            imageSize = 2.unit,
                            boxModifier = Modifier
                                .pointerHoverIcon(PointerIcon.Hand)
                                .clickable(onClick = remember(contextHelpOpenState) { ExpandToggle(contextHelpOpenState) })
                        )
                    }
                }
                // This spacer stays even when there is no lock icon, so the link always starts
                // half a unit in.
                Spacer(Modifier.width(0.5.unit))
                // The server URL is both the visible text and the target.
                Link(
                    machineConfig.config.tbeServerUrl,
                    url = machineConfig.config.tbeServerUrl,
                    external = true,
                )
            }

            // The notice below uses body2 as its default text style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                TaggedText(
                    modifier = Modifier.padding(vertical = 2.unit),
                    text = i18n.tr(
                        "Tools and settings will be managed by the organization. Anonymous usage data and error reports are collected: [url]{{serverURL}}/transparency/ide_details|view details[/url]",
                        "serverURL" to machineConfig.config.tbeServerUrl,
                    ),
                    onLinkClick = transparencyLink(osIntegrationManager)
                )
            }

            // The work runs in configManager's coroutine scope, not in the composition.
            Button(
                i18n.tr("Log in"),
                onClick = {
                    configManager.launch {
                        // It passes the account captured at the last composition, not a fresh
                        // read.
                        logIn(activeAccount, enterprise, configManager, machineConfig, invitationManager)
                    }
                },
                primary = true,
            )
            Button(
                i18n.tr("Reject"),
                onClick = {
                    invitationManager.done()
                }
            )
        }
    }
}

/**
 * Opens a link of the transparency text in the browser.
 */
private fun transparencyLink(osIntegrationManager: OSIntegrationManager): (String) -> Unit = { url ->
    osIntegrationManager.openUrl(url)
}

/**
 * Accepts the suggested configuration, starts the login to its server unless a valid account of that
 * server is already active, and closes the invitation.
 */
private suspend fun logIn(
    activeAccount: ToolboxEnterpriseAccount?,
    enterprise: ToolboxEnterpriseAccountProvider,
    configManager: EnterpriseConfigManager,
    machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
    invitationManager: EnterpriseInvitationManager,
) {
    configManager.acceptConfigFromLink(machineConfig)
    // Example: an active, unexpired account for the same server skips the login. No account, an
    // expired account, or one for another server starts a login with the suggested config.
    if (activeAccount == null || activeAccount.expired || activeAccount.tbeServerUrl != machineConfig.config.tbeServerUrl) {
        enterprise.initiateLogin(machineConfig.config)
    }
    // If acceptConfigFromLink or initiateLogin throws, this line is not reached and the invitation
    // stays open.
    invitationManager.done()
}
