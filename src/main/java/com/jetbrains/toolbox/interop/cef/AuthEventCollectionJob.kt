/*
 * Runs the auth-event subscription, collecting the account manager's event flow with a fresh
 * AuthEventCollector.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import compose.SnackbarManagerImpl

internal class AuthEventCollectionJob(
  private val accountManager: AccountManagerImpl,
  private val uiGlobalState: UIGlobalState,
  private val snackbarManager: SnackbarManagerImpl,
  private val notifications: Notifications,
) {
  suspend fun run() {
    // run suspends here until the flow completes, handling events one at a time.
    accountManager.authEvent.collect(AuthEventCollector(uiGlobalState, snackbarManager, notifications))
  }
}
