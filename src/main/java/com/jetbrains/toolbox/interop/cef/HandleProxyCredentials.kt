/*
 * Shows a proxy-edit snackbar for a proxy credentials event and acts on the user's choice. The
 * primary action turns the proxy off in the settings flow, and the secondary action opens Settings
 * with the proxy field highlighted. Any other result does nothing.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.demo.ToolboxUi
import compose.SnackbarManagerImpl
import compose.components.form.FormFields
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import navigation.Screen

suspend fun CoroutineScope.handleProxyCredentials(
    snackbarManager: SnackbarManagerImpl,
    event: UIEvent,
    selfSettingsManager: SettingsManagerImpl,
    ui: ToolboxUi
) {
    // The event must be ProxyCredentialsRequired; any other UIEvent makes the cast throw
    // ClassCastException.
    val result =
        snackbarManager.showSnackbar(SnackbarInfo.editProxySettings((event as UIEvent.ProxyCredentialsRequired).proxyUrl))
    if (result == SnackbarResult.PrimaryAction) {
        // Atomic update on the settings flow; the primary action turns the proxy off.
        selfSettingsManager.settings.update { current ->
            current.copy(
                proxy = current.proxy.copy(
                    enabled = false
                )
            )
        }
    } else if (result == SnackbarResult.SecondaryAction) {
        // Opens Settings with the proxy field highlighted and leaves the settings unchanged.
        ui.navigator.navigate(Screen.Settings(initialHighlightedField = FormFields.Proxy))
    }
}
