/*
 * Composes the enterprise management line: a "Managed by" label and a link to the configured
 * company's server. After the link comes one of two things. While an enterprise auth value is
 * present, it shows a loader with a retry link. Otherwise, when no usable account exists, it shows
 * a warning. The retry link is backed by a callback that works in the account manager's coroutine
 * scope: it cancels any pending login and then starts a new one with the same config.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider

import compose.components.Link
import compose.components.Loader

import jewel.body3
import jewel.unit

import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import unnamed.WARNING_TEXT_COLOR

/**
 * Both State values are read during composition, so a change to either one recomposes this
 * section.
 */
internal class EnterpriseAccountSection(
    private val i18n: I18n,
    private val actualConfig: TbeMachineConfig,
    private val enterpriseAuthState: State<String?>,
    private val activeEnterpriseAccount: State<ToolboxEnterpriseAccount?>,
    private val accountManager: AccountManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
) {
    @Composable
    operator fun invoke() {
        Text(
            i18n.tr("Managed by"),
            style = MaterialTheme.typography.body3,
        )
        Text(" ")
        Link(actualConfig.companyName, url = actualConfig.tbeServerUrl)
        // A non-null auth value takes priority, and the account check in the else branch is
        // skipped while it is set.
        if (enterpriseAuthState.value != null) {
            Spacer(modifier = Modifier.width(1.unit))
            Loader {
                Row {
                    Text(i18n.tr("Logging in\u2026"))
                    Text(" ")
                    Link(
                        i18n.tr("Retry"),
                        onClick = RetryEnterpriseLoginAction(accountManager, enterpriseAccountProvider, actualConfig),
                    )
                }
            }
        } else {
            val account = activeEnterpriseAccount.value
            // Warn when there is no enterprise account or it has expired
            if (account == null || account.expired) {
                Spacer(modifier = Modifier.width(1.unit))
                EnterpriseAuthenticationWarning(
                    actualConfig,
                    WARNING_TEXT_COLOR.dark,
                )
            }
        }
    }
}

/**
 * Starts the enterprise login again, in the account manager's scope.
 */
private class RetryEnterpriseLoginAction(
    private val accountManager: AccountManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val actualConfig: TbeMachineConfig,
) : () -> Unit {
    override fun invoke() {
        // Returns at once to the click handler, because the login restart runs in a coroutine
        // launched on the account manager's scope.
        accountManager.launch {
            // The pending login is cancelled before a new one is initiated, and both calls run in
            // order inside the single launched coroutine.
            enterpriseAccountProvider.cancelLogin()
            enterpriseAccountProvider.initiateLogin(actualConfig)
        }
    }
}
