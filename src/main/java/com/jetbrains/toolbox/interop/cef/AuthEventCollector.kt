/*
 * Reacts to auth events. A login is logged with provider and account id, brings the window forward
 * and shows an in-app snackbar. A logout is logged and shows an info message.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.i18n.i18n
import compose.SnackbarManagerImpl
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class AuthEventCollector(
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManagerImpl,
  private val notifications: Notifications,
) : FlowCollector<AuthEvent> {
  /**
   * Any other event kind reaches the empty else branch and is ignored.
   */
  override suspend fun emit(value: AuthEvent) {
    when (value) {
      is AuthEvent.LoggedIn -> {
        Logger.info("Successfully logged in to ${value.provider.displayName} / ${value.account.id}")
        // A manual login to an enterprise account stops here, after logging but before the window
        // or snackbar appear.
        if (value.account is ToolboxEnterpriseAccount && value.config.manual) return
        uiGlobalState.showWindow()
        snackbarManager.showSnackbar(SnackbarInfo.inAppNotification(i18n.tr("Successfully logged in to {{account}}", "account" to value.provider.displayName)))
      }

      is AuthEvent.LoggedOut -> {
        Logger.info("Logged out from ${value.provider.displayName} / ${value.account.id}")
        notifications.showInfoMessage(i18n.tr("Successfully logged out from {{account}}", "account" to value.provider.displayName))
      }

      else -> {}
    }
  }
}
