/*
 * Asks the user to confirm uninstalling or removing a tool and, on confirmation, starts the
 * uninstall. Nothing is shown while uninstallInfo is null, so the caller opens and closes the
 * dialog by setting or clearing it. The confirm path launches the uninstall, logs, then calls
 * onConfirm; the cancel path logs, then calls onCancel.
 */
package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.launch

@Composable
fun UninstallToolDialog(
  uninstallInfo: ToolUninstallInfo? = null,
  onConfirm: () -> Unit,
  onCancel: () -> Unit
) {
  val application = LocalApplicationManager.current
  // OK and Cancel each log one UNINSTALL_CONFIRMATION event carrying the mouse or keyboard that
  // triggered it.
  val fus = LocalStatisticsManager.current
  val i18n = LocalI18n.current

  if (uninstallInfo != null) {
    // The remove flag switches the title, description and primary button together, so remove =
    // true gives "Confirm Removal" with a "Remove" button.
    val title = if (uninstallInfo.remove) i18n.tr("Confirm Removal") else i18n.tr("Confirm Uninstall")
    val description =
      if (uninstallInfo.remove) i18n.tr("Are you sure you want to remove {{appName}}?", "appName" to uninstallInfo.name)
      else i18n.tr("Are you sure you want to uninstall {{appName}}?", "appName" to uninstallInfo.name)
    val ok = if (uninstallInfo.remove) i18n.tr("Remove") else i18n.tr("Uninstall")
    val cancel = i18n.tr("Cancel")

    Dialog(
      text = description,
      primaryButton = ok,
      onPrimaryAction = { eventGenerator ->
        application.launch {
          // This runs in the application's coroutine scope, and launch returns at once, so logging
          // and onConfirm happen before the uninstall completes.
          application.uninstallApplication(uninstallInfo.applicationType, uninstallInfo.channelId)
        }
        fus.logger.log(
          Fus.Counters.UI.notifications,
          FusEnums.UIAction.OK,
          eventGenerator,
          FusEnums.NotificationType.UNINSTALL_CONFIRMATION
        )
        onConfirm.invoke()
      },
      title = title,
      dismissButton = cancel,
      onDismissAction = { eventGenerator ->
        fus.logger.log(
          Fus.Counters.UI.notifications,
          FusEnums.UIAction.CANCEL,
          eventGenerator,
          FusEnums.NotificationType.UNINSTALL_CONFIRMATION
        )
        onCancel.invoke()
      }
    )
  }
}
