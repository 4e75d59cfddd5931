package compose.views.settings.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.Dialog
import kotlinx.coroutines.launch

/**
 * The confirm and cancel paths both report the UI generator from the dialog through
 * onDismissAction. A null primary is passed on unchanged to leaveEnterprise.
 */
@Composable
fun LeavingEnterpriseDialog(primary: ToolboxEnterpriseAccount? = null, onDismissAction: (FusEnums.UIGenerator) -> Unit) {
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val enterpriseAccountProvider = LocalAccountManager.current.enterprise
    val i18n = LocalI18n.current

    Dialog(
        text = i18n.tr("Are you sure you want to leave the organization?"),
        confirmationText = i18n.tr("Leave"),
        onConfirm = {
            enterpriseConfigManager.launch {
                // Runs in the config manager's own scope, so leaving continues even if this dialog
                // is removed from composition first.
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
        cancelText = i18n.tr("Cancel"),
        onCancel = onDismissAction
    )
}
