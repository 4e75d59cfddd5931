/*
 * Installs the plugins an enterprise policy marks as auto-installed into an IDE's plugins folder,
 * and keeps the IDE's disabled-plugins file in step with the policy's disabled list. For installs,
 * required plugins are first filtered against the entries stored in channel settings. Each
 * remaining plugin then goes through URL building, a token-authenticated zip download, extraction
 * to a temp folder and a move into the plugins path. The result is recorded in channel settings
 * and in the notification manager. For disabled plugins, the previous and new policy sets stored
 * in channel settings are compared, the new sets are saved, and only the difference is applied to
 * disabled_plugins.txt.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ActionProgress.ProgressType
import com.jetbrains.toolbox.ApplicationPackageExtractor
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.datamodel.EnterpriseInstalledPlugin
import com.jetbrains.toolbox.datamodel.PluginInfo
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse.DisabledPluginOptions
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse.PluginInstallData
import com.jetbrains.toolbox.enterprise.EnterpriseSettingsResponse.Tool
import com.jetbrains.toolbox.getConfigPath
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.isEmptyDirectory
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.resolvePluginsPath
import com.jetbrains.toolbox.util.FileUtil
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.tinylog.kotlin.Logger
import java.io.File
import java.util.UUID
import kotlin.io.use

class EnterprisePluginManager(
    private val downloadManager : DownloadManager,
    private val channelSettingsManager: ChannelSettingsManager,
    private val progressManager: ProgressManager,
    private val enterpriseNotificationManager: EnterpriseNotificationManager,
) {
    /**
     * Does nothing, not even resetting progress, when the policy lists no auto-installed plugins.
     */
    suspend fun updateRequiredEnterprisePlugins(
        options: Tool?,
        item: LocalFeedItem,
        progress: ActionProgress,
        config: TbeMachineConfig,
        isPluginForceUpdateEnabled: Boolean,
        enterpriseToken: suspend () -> String
    ) {
        val requiredPlugins = options?.enabledPlugins?.autoInstalledPlugins
        if (requiredPlugins.isNullOrEmpty()) return

        val settings = channelSettingsManager.loadChannelSettings(item)
        val installedPlugins = settings?.enterpriseInstalledPlugins
        val pluginsPath = item.resolvePluginsPath()

        // Skip plugins that are already installed in a non-empty folder, unless a forced update is requested
        val pluginsToInstall = requiredPlugins
            .filter { plugin ->
                val foundPluginInfo = installedPlugins?.find { it.pluginId == plugin.pluginId }

                // A plugin counts as installed only if channel settings hold an entry for its id;
                // even then it is reinstalled when its recorded folder is missing or empty, and
                // force update reinstalls every required plugin.
                if (foundPluginInfo != null && !isPluginForceUpdateEnabled) {
                    val installedPluginFolder = pluginsPath / foundPluginInfo.unpackedPluginFolderName
                    !installedPluginFolder.exists() || installedPluginFolder.isEmptyDirectory()
                } else {
                    true
                }
            }

        // The total is the number of plugins left after filtering, and it advances once per plugin
        // that finishes without throwing.
        progress.reset(
            ProgressType.NORMAL,
            pluginsToInstall.size.toLong(),
            i18n.tr("Installing required plugins"),
            false
        )

        pluginsToInstall.forEach { plugin: PluginInstallData ->
            try {
                // Each plugin gets its own hidden progress, closed by use even on failure; inside
                // the lambda it shadows the outer progress, so download progress goes to the
                // hidden one.
                progressManager.createProgress(
                    item.feedItem.build,
                    ProgressType.HIDDEN
                ).use { progress ->
                    installRequiredPlugin(progress, config, item, enterpriseToken, plugin)
                }
                progress.advance(1)
            } catch (e: Exception) {
                // A throwing plugin is logged and skipped so the rest still install; early returns
                // inside installRequiredPlugin are not exceptions and still advance the bar.
                Logger.warn(e, "Failed to process plugin $plugin for $item. ${e.message}")
            }
        }
    }

    private suspend fun installRequiredPlugin(
        progress: ActionProgress,
        config: TbeMachineConfig,
        item: LocalFeedItem,
        enterpriseToken: suspend () -> String, plugin: PluginInstallData,
    ) {
        // Settings are reloaded here rather than reusing the caller's snapshot, so the lookup sees
        // entries written earlier in the same loop.
        val settings = channelSettingsManager.loadChannelSettings(item)
        val installedPlugins = settings?.enterpriseInstalledPlugins
        val foundPluginInfo = installedPlugins?.find { it.pluginId == plugin.pluginId }
        val pluginsPath = item.resolvePluginsPath()

        progress.update(i18n.tr("Installing required plugins"))
        // A null URL, download or folder ends this plugin quietly, leaving files and settings
        // untouched.
        val pluginUrl = getPluginDownloadUrl(config, plugin, item) ?: return

        val downloadedPluginFileUnpacked =
            downloadAndExtractPlugin(pluginUrl, plugin, progress, enterpriseToken)
                ?: return

        val downloadedPluginFolder = getPluginFolder(downloadedPluginFileUnpacked)
            ?: return

        // The target is named after the extracted top-level folder, which may differ from the
        // recorded folder, so the recorded one is removed separately below.
        val pluginDirectory = pluginsPath / downloadedPluginFolder.name

        try {
            // Clears the target first so the move never lands on top of stale content from an
            // earlier version.
            FileUtil.delete(pluginDirectory)
            if (foundPluginInfo != null) {
                val installedPluginFolder = pluginsPath / foundPluginInfo.unpackedPluginFolderName
                FileUtil.delete(installedPluginFolder)
            }
            FileUtil.mkdirs(pluginDirectory.parentFile)

            // renameTo returns false when a plain move is impossible, for example across file
            // systems, so the folder is copied instead.
            if (!downloadedPluginFolder.renameTo(pluginDirectory)) {
                FileUtil.copy(downloadedPluginFolder, pluginDirectory)
            }
        } catch (t: Exception) {
            // On failure, neither the notification nor the settings are updated.
            Logger.warn(t, "Failed to install Enterprise plugin from $pluginsPath to $pluginDirectory. ${t.message}")
            return
        }

        Logger.info("Toolbox Enterprise plugin installed in ${pluginsPath.absolutePath}")
        val pluginInfo = PluginInfo(plugin.pluginId, downloadedPluginFolder.name)
        enterpriseNotificationManager.addInstalledPluginInfo(item, pluginInfo)

        // Drops any entry with the same plugin id before appending, so each id has at most one
        // entry; the stored folder name drives the skip check and the removal of the old folder on
        // the next run.
        channelSettingsManager.updateSettings(item.channel){ settings ->
            settings.enterpriseInstalledPlugins = settings.enterpriseInstalledPlugins.orEmpty()
                .filter { it.pluginId != plugin.pluginId } +
                EnterpriseInstalledPlugin(plugin.url, plugin.pluginId, downloadedPluginFolder.name)
        }
    }

    private suspend fun downloadAndExtractPlugin(
        pluginUrl: HttpUrl,
        plugin: PluginInstallData,
        progress: ActionProgress,
        enterpriseToken: suspend () -> String
    ): File? {
        // The random name keeps repeated or parallel downloads from colliding, and the zip and its
        // unpacked folder share it.
        val uuid = UUID.randomUUID()
        val downloadDirectory = downloadManager.downloadDirectory
        val tempPluginFile = downloadDirectory / "$uuid.zip"
        val tempPluginFileUnpacked = downloadDirectory / "$uuid-unpacked"

        // The token is fetched before any network download; if it cannot be obtained, the plugin
        // is skipped.
        val token = try {
            enterpriseToken()
        } catch (e: Exception) {
            Logger.warn(e, "Failed to get Toolbox Enterprise token to download a plugin ${plugin.pluginId}. ${e.message}")
            return null
        }

        Logger.debug("Downloading $plugin from $pluginUrl")
        val downloadResult = downloadManager.fileDownloader.getFile(
            pluginUrl.toString(),
            tempPluginFile,
            -1,
            progress,
            token
        )

        when (downloadResult) {
            is DownloadResult.Downloaded ->
                Logger.info("Toolbox Enterprise plugin ${plugin.pluginId} is downloaded")

            DownloadResult.Cancelled ->
                Logger.warn("Toolbox Enterprise plugin ${plugin.pluginId} download cancelled")

            is DownloadResult.Failed ->
                Logger.error("Toolbox Enterprise plugin ${plugin.pluginId} download failed: ${downloadResult.error}")

            is DownloadResult.NotConnected ->
                Logger.error("Toolbox Enterprise plugin ${plugin.pluginId} download failed, not connected: ${downloadResult.error}")

            DownloadResult.NotModified ->
                Logger.info("Toolbox Enterprise plugin ${plugin.pluginId} not modified")

            else -> {}
        }

        // Only Downloaded proceeds; NotModified, Cancelled, Failed, NotConnected and any other
        // result delete the temp zip and yield null.
        if (downloadResult !is DownloadResult.Downloaded) {
            FileUtil.delete(tempPluginFile)
            return null
        }

        return try {
            ApplicationPackageExtractor.extractZip(tempPluginFile, tempPluginFileUnpacked)
            tempPluginFileUnpacked
        } catch (e: Exception) {
            // An extraction error yields null, so the plugin is skipped.
            Logger.warn("Failed to unpack plugin $plugin to $tempPluginFileUnpacked")
            null
        }
    }

    private fun getPluginDownloadUrl(
        config: TbeMachineConfig,
        plugin: PluginInstallData,
        item: LocalFeedItem
    ): HttpUrl? {
        val enterpriseServer = config.tbeServerUrl.toHttpUrlOrNull() ?: run {
            Logger.warn("Failed to parse Toolbox Enterprise URL: ${config.tbeServerUrl}")
            return null
        }

        // newBuilder resolves plugin.url against the server URL, so a relative path keeps the
        // server's scheme and host; a link that cannot be resolved gives null.
        val pluginDownloadUrl = enterpriseServer.newBuilder(plugin.url) ?: run {
            Logger.warn("Failed to parse or resolve plugin installation URL: $plugin")
            return null
        }

        // Without a product code no URL can be built, and the plugin is skipped without a log
        // message.
        val productCode = item.feedItem.intelliJPlatform?.productCode ?: return null
        val build = item.feedItem.build

        // For product code PC and build 100.5, the query carries product=PC, version=PC-100.5 and
        // build=100.5.
        return pluginDownloadUrl
            .addEnterpriseSettingsRequest()
            .addQueryParameter("product", productCode)
            .addQueryParameter("version", "$productCode-$build")
            .addQueryParameter("appType", item.applicationType)
            .addQueryParameter("build", build)
            .build()
    }

    /**
     * The archive must unpack to exactly one entry, and that entry must be a directory. Zero
     * entries, several entries, a single file, or an unreadable folder (listFiles null becomes an
     * empty list) all give null.
     */
    private fun getPluginFolder(downloadedPluginFileUnpacked: File): File? {
        val fileList = downloadedPluginFileUnpacked.listFiles()?.toList().orEmpty()
        val downloadedPluginFolder = fileList.singleOrNull()

        if (downloadedPluginFolder == null || !downloadedPluginFolder.isDirectory) {
            Logger.warn("Unpacked plugin contains incorrect number of file: $fileList")
            return null
        }

        return downloadedPluginFolder
    }

    /**
     * When the policy has no disabled-plugin options, nothing is read or written, and the stored
     * state stays as it was.
     */
    suspend fun updateEnterpriseDisabledPluginsIfRequired(
        item: LocalFeedItem,
        options: Tool?
    ) {
        val disabledPlugins = options?.disabledPlugins

        if (disabledPlugins == null) {
            Logger.debug("No custom disabled plugins for ${item.feedItem.presentableFullNameAndVersionAndBuild}")
            return
        }

        val channelSettings = channelSettingsManager.loadChannelSettings(item)
        val oldTbeDisabledPluginIds = channelSettings?.enterpriseDisabledPluginIds?.toSet() ?: emptySet()
        val newTbeDisabledPluginIds = disabledPlugins.disabledPluginIds.toSet()
        val oldTbeNotDisabledPluginIds = channelSettings?.enterpriseNotDisabledPluginIds?.toSet() ?: emptySet()
        val newTbeNotDisabledPluginIds = disabledPlugins.notDisabledPluginIds

        // Returning here skips saving the new state, so the next run compares against the same old
        // sets.
        val configPath = item.getConfigPath() ?: return
        val currentIdeDisabledPluginsFile = configPath / "disabled_plugins.txt"
        val actualIdeDisabledPluginIds = getActualDisabledPluginIds(currentIdeDisabledPluginsFile)

        // The new sets are saved before the file is edited and even when the file needs no change,
        // so later runs diff against this policy.
        writeEnterpriseDisabledPluginsState(item, disabledPlugins)

        // These are ids the policy disabled before but no longer disables.
        val disabledPluginsToRemove =
            oldTbeDisabledPluginIds - newTbeDisabledPluginIds
        // These are ids newly marked as must-not-be-disabled.
        val notDisabledPluginsToRemove =
            newTbeNotDisabledPluginIds - oldTbeNotDisabledPluginIds

        // Only ids actually present in the file are removed, so entries the user added themselves
        // are never touched unless they fall in these sets.
        val pluginIdsToRemoveFromTheFile =
            (notDisabledPluginsToRemove + disabledPluginsToRemove)
                .filter { actualIdeDisabledPluginIds.contains(it) }
                .toSet()

        // Example: old disabled {A,B}, new {B,C}, new not-disabled {D}, file {A,D,E}. Removal is
        // {A,D}, inclusion is {C}, and the file becomes E and C.
        val pluginIdsToIncludeToTheFile =
            (newTbeDisabledPluginIds - oldTbeDisabledPluginIds - pluginIdsToRemoveFromTheFile)
                .filter { !actualIdeDisabledPluginIds.contains(it) }

        if (pluginIdsToIncludeToTheFile.isEmpty() && pluginIdsToRemoveFromTheFile.isEmpty()) {
            return
        }

        // Ids unrelated to the policy are kept, and new ids come after the remaining ones.
        val updatedDisabledPluginIds =
            (actualIdeDisabledPluginIds - pluginIdsToRemoveFromTheFile) + pluginIdsToIncludeToTheFile
        // A mkdirs failure is ignored; if the folder still does not exist, writeText throws to the
        // caller.
        runCatching {
            currentIdeDisabledPluginsFile.parentFile.mkdirs()
        }
        currentIdeDisabledPluginsFile.writeText(updatedDisabledPluginIds.joinToString("\n"))

        // Notifications go out only for ids newly written as disabled, not for removed ones.
        pluginIdsToIncludeToTheFile.forEach { plugin ->
            enterpriseNotificationManager.addDisabledPluginInfo(item, PluginInfo(plugin, null))
        }
    }

    /**
     * A missing or unreadable file counts as empty. Lines are trimmed, blank lines dropped and
     * duplicates collapsed.
     */
    private fun getActualDisabledPluginIds(currentDisabledPluginsFile: File): Set<String> {
        return runCatching {
            currentDisabledPluginsFile.readLines()
                .map(String::trim)
                .filter(String::isNotBlank)
                .toSet()
        }.getOrDefault(emptySet())
    }

    /**
     * Replaces both stored lists wholesale with the policy's current lists. These lists are the
     * old sets for the next diff.
     */
    suspend fun writeEnterpriseDisabledPluginsState(
        item: LocalFeedItem,
        disabledPluginOptions: DisabledPluginOptions
    ) {
        channelSettingsManager.updateSettings(item.channel) { settings ->
            settings.enterpriseDisabledPluginIds = disabledPluginOptions.disabledPluginIds
            settings.enterpriseNotDisabledPluginIds = disabledPluginOptions.notDisabledPluginIds
        }
    }
}
