/*
 * Watches each progress published by the progress manager and shows an update-error snackbar when
 * one finishes with an error. Each progress gets its own coroutine on the global UI state scope,
 * so waiting on one does not block collecting the next.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIGlobalState

import compose.SnackbarManagerImpl

import kotlinx.coroutines.launch

suspend fun trackProgresses(
    progressManager: ProgressManager,
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    applicationManager: ApplicationManagerImpl
) {
    progressManager.progresses.collect { progress ->
        uiGlobalState.launch {
            progress.awaitFinish()
            val errorMessage = progress.state.value.error
            // A null or empty error counts as success, so no snackbar is shown.
            if (errorMessage.isNullOrEmpty()) return@launch

            when (snackbarManager.showSnackbar(SnackbarInfo.updateError(errorMessage))) {
                SnackbarResult.SecondaryAction -> {
                }

                // The primary action queues an applications list refresh marked as a user request.
                // The secondary action and any other result do nothing.
                SnackbarResult.PrimaryAction -> {
                    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
                }

                else -> {}
            }
        }
    }
}
