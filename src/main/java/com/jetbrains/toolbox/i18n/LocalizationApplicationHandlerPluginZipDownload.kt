package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.datamodel.LocalizationPluginInfo
import java.io.File

/**
 * Downloads the localization plugin's archive from its URL, reporting to the given progress.
 */
internal class LocalizationApplicationHandlerPluginZipDownload(
    private val handler: LocalizationApplicationHandler,
    private val plugin: LocalizationPluginInfo,
    private val progress: ActionProgress,
) {

    /**
     * Returns null when the download yields no file; the result is passed through unchanged.
     */
    suspend operator fun invoke(): File? {
        // Only the plugin's URL is passed on, and progress reporting goes to the progress given at
        // construction.
        return handler.downloadPlugin(
            plugin.url,
            progress
        )
    }
}
