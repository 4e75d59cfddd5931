/*
 * Handles toolbox links whose path starts with /internal/. It switches internal mode on or off in
 * the shared settings and tells the user.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class InternalModeProtocolHandler(
    private val settingsManager: SettingsManager,
    private val notifications: Notifications
) : ProtocolHandler {

    override fun canHandle(uri: URI): Boolean {
        // Both the host and the path prefix must match, so canHandle accepts every /internal/
        // path, and handle ignores the ones it doesn't know.
        if (uri.host != "toolbox") return false
        if (!uri.path.startsWith("/internal/")) return false
        return true
    }

    override suspend fun handle(uri: URI) {
        when {
            // Paths must match exactly, so /internal/enable/ with a trailing slash does nothing.
            uri.path == "/internal/enable" -> {
                // update retries the copy if the settings change at the same time, so only
                // internal.enabled is replaced and other fields keep their latest values.
                settingsManager.settings.update { currentSettings ->
                    currentSettings.copy(
                        internal = currentSettings.internal.copy(
                            enabled = true
                        )
                    )
                }
                Logger.info("Internal mode enabled")
                notifications.showInfoMessage(i18n.tr("Internal mode enabled"))
            }

            uri.path == "/internal/disable" -> {
                settingsManager.settings.update { currentSettings ->
                    currentSettings.copy(
                        internal = currentSettings.internal.copy(
                            enabled = false
                        )
                    )
                }
                Logger.info("Internal mode disabled")
                notifications.showInfoMessage(i18n.tr("Internal mode disabled"))
            }

            else -> {}
        }
    }

}
