/*
 * Keeps the localization plugin of an IntelliJ-platform tool in line with the UI language and the
 * localize-tools setting. Installing or changing an application calls applyLocalization. A change
 * to either setting is handed to LocalizationApplicationHandlerLocalizeLoop from the init block.
 * applyLocalization first removes the plugin whose file name is recorded in the channel settings.
 * If localization is on and the feed offers a plugin for the language tag, it then downloads the
 * archive, extracts the jar, records its name and moves it into the plugins directory. That
 * recorded name is the state shared between installing and later removal.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.moveFile
import com.jetbrains.toolbox.resolvePluginsPath
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.util.FileUtil
import com.jetbrains.toolbox.util.filterChanged
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import org.tinylog.kotlin.Logger

class LocalizationApplicationHandler(
    private val settingsManager: SettingsManager,
    private val channelSettingsManager: ChannelSettingsManager,
    private val localApplications: LocalApplications,
    private val historyHolder: LocalApplicationsHistoryHolder,
    internal val progressManager: ProgressManager,
    private val downloadManager: DownloadManager,
    internal val pendingActions: ApplicationPendingActions
) : ApplicationHandler() {
    override val name: String
        get() = "Localization"

    init {
        settingsManager.launch {
            // Only emissions where the language or localizeTools differs from the previous value
            // get through. collectLatest cancels a pass still running when a newer value arrives.
            settingsManager.settings.filterChanged { old, new ->
                old.ui.language != new.ui.language || old.tools.localizeTools != new.tools.localizeTools
            }.collectLatest {
                LocalizationApplicationHandlerLocalizeLoop(this@LocalizationApplicationHandler)(it)
            }
        }
    }

    /**
     * Keeps an item only if it equals the active item of its own channel's history, so there is at
     * most one item per channel.
     */
    internal fun getLatestLocalItems(): List<LocalFeedItem> {
        return localApplications.localItems.value.mapNotNull { item ->
            val activeItem = historyHolder.getHistory(item.channel).getActiveItem(localApplications.localItems.value)
            if (item == activeItem) item else null
        }
    }

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        applyLocalization(item, progress)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        applyLocalization(item, progress)
    }

    internal suspend fun applyLocalization(item: LocalFeedItem, progress: ActionProgress) {
        // These two early returns come before the removal, so a previously installed plugin stays
        // in place when there is no tag or the item isn't IntelliJ-based.
        val languageTag = settingsManager.settings.value.ui.language.locale.toLanguageTag() ?: return
        val intellij = item.feedItem.intelliJPlatform ?: return

        val resolvedPluginsPath = item.resolvePluginsPath()
        // Removal runs before the localizeTools check, so turning localization off still deletes
        // the old plugin and clears its recorded name.
        removeLocalizationPlugin(item, resolvedPluginsPath)

        if (!settingsManager.settings.value.tools.localizeTools) return

        // If the feed has no plugin for the tag, the tool is left with no localization plugin at
        // all.
        val localizationPlugin = intellij.localizationPlugins[languageTag] ?: return

        progress.update(i18n.tr("Localizing…"))
        // The download runs inside a download-manager session context. A null result from the
        // download aborts the install.
        val pluginZip = withContext(downloadManager.createSession()) {
            LocalizationApplicationHandlerPluginZipDownload(this@LocalizationApplicationHandler, localizationPlugin, progress)()
        } ?: return

        installLocalizationPlugin(item, pluginZip, resolvedPluginsPath)
    }

    private suspend fun installLocalizationPlugin(item: LocalFeedItem, pluginZip: File, resolvedPluginsPath: File) {
        // The plugin jar is the first entry three directory levels down in the extracted archive
        val pluginJar = try {
            try {
                val pluginDir = Files.createTempDirectory("toolbox-l10n").toFile()
                ApplicationPackageExtractor.extractZip(pluginZip, pluginDir)
                pluginDir.listFiles()
                    ?.firstOrNull()
                    ?.listFiles()
                    ?.firstOrNull()
                    ?.listFiles()
                    ?.firstOrNull()
            } catch (t: Throwable) {
                Logger.error("Failed to extract localization from $pluginZip")
                // This return skips the rest of the method, but the finally block still runs and
                // deletes the zip.
                return
            }
        } finally {
            // The downloaded archive is deleted on every path: success, a missing jar, or an
            // extraction failure.
            pluginZip.delete()
        } ?: return

        // The name is recorded only when channel settings load. Without it,
        // removeLocalizationPlugin cannot find this jar later.
        channelSettingsManager.loadChannelSettings(item)?.let { channelSettings ->
            channelSettings.localizationPluginFileName = pluginJar.name
            channelSettingsManager.saveChannelSettings(item, channelSettings)
        }

        try {
            resolvedPluginsPath.mkdirs()
            // A failed move is only logged, and the recorded name stays as written.
            moveFile(pluginJar, resolvedPluginsPath / pluginJar.name)
        } catch (t: Exception) {
            Logger.warn(t, "Failed to install localization plugin.")
        }
    }

    /**
     * Deletes the file named in the channel settings, then clears that name and saves. Nothing
     * happens when no name is recorded.
     */
    private suspend fun removeLocalizationPlugin(item: LocalFeedItem, resolvedPluginsPath: File) {
        channelSettingsManager.loadChannelSettings(item)?.let { channelSettings ->
            val previousPluginFileName = channelSettings.localizationPluginFileName

            if (previousPluginFileName != null) {
                Logger.info("Removing previous localization plugin $previousPluginFileName")
                (resolvedPluginsPath / previousPluginFileName).delete()

                channelSettings.localizationPluginFileName = null
                channelSettingsManager.saveChannelSettings(item, channelSettings)
            }
        }
    }

    internal suspend fun downloadPlugin(pluginUrl: String, progress: ActionProgress): File? {
        // A random UUID name keeps concurrent downloads from writing to the same file.
        val tempPluginFile = downloadManager.downloadDirectory / "${UUID.randomUUID()}.zip"

        Logger.info("Downloading localization plugin from $pluginUrl")
        val res = downloadManager.fileDownloader.getFile(pluginUrl, tempPluginFile, -1L, progress)

        // Any result other than Downloaded removes whatever was written to the file and returns
        // null, which makes applyLocalization stop.
        if (res !is DownloadResult.Downloaded) {
            FileUtil.delete(tempPluginFile)
            return null
        }
        return tempPluginFile
    }
}
