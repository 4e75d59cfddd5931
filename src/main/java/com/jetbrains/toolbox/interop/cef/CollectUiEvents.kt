/*
 * Consumes the shared UI event stream and turns three kinds of event into snackbar-driven work:
 * in-app notifications, proxy credential requests and untrusted certificate prompts. Each handler
 * runs in its own coroutine launched on the global UI state scope, so a slow prompt does not hold
 * up later events. Every other event type is ignored here.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.demo.ToolboxUi

import compose.SnackbarManagerImpl

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

suspend fun collectUiEvents(
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    certificateManager: CertificateManagerImpl,
    applicationManager: ApplicationManagerImpl,
    selfSettingsManager: SettingsManagerImpl,
    ui: ToolboxUi
) {
    // collectLatest cancels the block for the previous event when a new one arrives. Because this
    // block only launches a coroutine and returns, the handlers keep running in the uiGlobalState
    // scope and are not cancelled by later events.
    uiGlobalState.events.collectLatest { event ->
        when (event) {
            is UIEvent.InAppNotification -> {
                uiGlobalState.launch {
                    snackbarManager.showSnackbar(
                        SnackbarInfo.inAppNotification(
                            message = event.message
                        )
                    )
                }
            }

            is UIEvent.ProxyCredentialsRequired -> {
                uiGlobalState.launch {
                    handleProxyCredentials(
                        snackbarManager,
                        event, selfSettingsManager,
                        ui
                    )
                }
            }

            is UIEvent.UntrustedCertificatePrompt -> {
                uiGlobalState.launch {
                    handleUntrustedCertificate(
                        snackbarManager,
                        event,
                        certificateManager,
                        applicationManager
                    )
                }
            }

            else -> {}
        }
    }
}
