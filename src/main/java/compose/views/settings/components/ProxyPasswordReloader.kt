package compose.views.settings.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.SettingsManager

/**
 * Reads the proxy password from [SettingsManager] and mirrors it into Compose state.
 */
internal class ProxyPasswordReloader(
    private val settingsManager: SettingsManager,
    private val proxyPasswordState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Overwrites any unsaved edit in proxyPasswordState with the stored password, so only call
        // this when discarding local input is intended.
        proxyPasswordState.value = settingsManager.proxyPassword
    }
}
