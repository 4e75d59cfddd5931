/*
 * Acts as a function taking a feed item and its uninstall feedback, and starts a snackbar job for
 * them in a coroutine on the UI global state scope, so the caller returns without waiting for the
 * user.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback

import compose.SnackbarManagerImpl

import kotlinx.coroutines.launch

internal class UninstallFeedbackHandler(
    private val uiGlobalState: UIGlobalState,
    private val snackbarManager: SnackbarManagerImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
) : (RemoteFeedItem, UninstallFeedback) -> Unit {
    override fun invoke(item: RemoteFeedItem, uninstallFeedback: UninstallFeedback) {
        // invoke is not suspending, so launching a coroutine is what lets the job wait for the
        // snackbar result.
        uiGlobalState.launch {
            UninstallFeedbackSnackbarJob(
                snackbarManager,
                item,
                osIntegrationManager,
                uninstallFeedback,
            ).execute()
        }
    }
}
