/*
 * Shows a confirmation dialog for leaving the organization and, once confirmed, runs the leave
 * steps in a coroutine. The composable reads the enterprise config manager, the enterprise account
 * provider and the translator from composition locals. It passes them to leaveEnterprise, along
 * with the optional account and the generator value that the dialog hands to its primary action.
 * Cancelling calls onDismissAction directly, while confirming calls it only after the logout and
 * leave steps finish.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.Dialog
import kotlinx.coroutines.launch

@Composable
fun LeavingEnterpriseDialog(primary: ToolboxEnterpriseAccount? = null, onDismissAction: (FusEnums.UIGenerator) -> Unit) {
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseAccountProvider = LocalAccountManager.current.enterprise
    val i18n = LocalI18n.current

    Dialog(
        text = i18n.tr("Are you sure you want to leave the organization?"),
        primaryButton = i18n.tr("Leave"),
        onPrimaryAction = {
            enterpriseConfigManager.launch {
                leaveEnterprise(
                    enterpriseAccount = primary,
                    accountMgr = enterpriseAccountProvider,
                    enterpriseConfigManager = enterpriseConfigManager,
                    onDismissAction = onDismissAction,
                    generator = it
                )
            }
        },
        title = i18n.tr("Leaving Organization"),
        dismissButton = i18n.tr("Cancel"),
        onDismissAction = onDismissAction
    )
}

/**
 * Logs the enterprise account out, if there is one, leaves the organization and closes the dialog.
 */
private suspend fun leaveEnterprise(
    enterpriseAccount: ToolboxEnterpriseAccount?,
    accountMgr: ToolboxEnterpriseAccountProvider,
    enterpriseConfigManager: EnterpriseConfigManager,
    onDismissAction: (FusEnums.UIGenerator) -> Unit,
    generator: FusEnums.UIGenerator,
) {
    // When primary is null no logout happens, but the organization is still left.
    enterpriseAccount?.let { accountMgr.logout(it.id) }
    enterpriseConfigManager.leaveOrganization()
    // Reached only if both suspending steps above return normally; an exception skips the
    // dismissal.
    onDismissAction(generator)
}
