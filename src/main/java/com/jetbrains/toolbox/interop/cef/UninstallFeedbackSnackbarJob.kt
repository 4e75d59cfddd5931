/*
 * Shows the uninstall feedback snackbar for one application and opens the feedback URL through OS
 * integration when the user takes the snackbar's primary action.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback

import compose.SnackbarManagerImpl

internal class UninstallFeedbackSnackbarJob(
    private val snackbarManager: SnackbarManagerImpl,
    private val item: RemoteFeedItem,
    private val osIntegrationManager: OSIntegrationManagerImpl,
    private val uninstallFeedback: UninstallFeedback,
) {
    suspend fun execute() {
        // Any result other than PrimaryAction leaves the URL unopened; the snackbar text is built
        // from the item's name only.
        if (snackbarManager.showSnackbar(SnackbarInfo.uninstallFeedback(item.name))
                == SnackbarResult.PrimaryAction
        ) {
            osIntegrationManager.openUrl(uninstallFeedback.url)
        }
    }
}
