/*
 * Asks the user through a snackbar whether to accept an untrusted certificate, records the answer
 * and then schedules a refresh of the applications list.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import compose.SnackbarManagerImpl
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.handleUntrustedCertificate(
    snackbarManager: SnackbarManagerImpl,
    event: UIEvent,
    certificateManager: CertificateManagerImpl,
    applicationManager: ApplicationManagerImpl
) {
    val result =
        snackbarManager.showSnackbar(SnackbarInfo.untrustedCertificate((event as UIEvent.UntrustedCertificatePrompt).ctr))
    // NoAction records nothing; any other non-primary result is stored as a rejection (false).
    if (result == SnackbarResult.NoAction) return

    certificateManager.acceptCertificate(
        event.ctr.id,
        result == SnackbarResult.PrimaryAction
    )
    // The refresh is scheduled for both acceptance and rejection.
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
}
