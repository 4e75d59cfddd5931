/*
 * Keeps the Space app's own updater off while Toolbox manages a Space install by setting
 * appConfig.autoUpdateDisabled in the app's JSON config under the per-OS user config directory.
 * Install, change and refresh events write true. Uninstall writes false only when no other Space
 * channel remains that isn't detected. Install also turns on Toolbox's automatic installation in
 * that item's channel settings. Each config-file write goes through configWithChangedAutoUpdate
 * and is skipped when the text is unchanged.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.put
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

class SpaceAppAutoUpdateDisabler(
    private val locals: LocalApplications,
    private val channelSettingsManager: ChannelSettingsManager
) : ApplicationHandler() {
    override val name = "Space App Auto Update Disabler"

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        disableSpaceAppAutoUpdate(item, progress)
        enableSpaceAppAutoUpdateViaToolbox(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        disableSpaceAppAutoUpdate(item, progress)
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        disableSpaceAppAutoUpdate(item, progress)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
        enableSpaceAppAutoUpdate(item, locals, progress)
    }

    /**
     * Lets Toolbox install updates of the Space app automatically
     */
    private suspend fun enableSpaceAppAutoUpdateViaToolbox(item: LocalFeedItem) {
        if (!isSpaceAppItem(item)) return

        // When loadChannelSettings returns null, nothing is saved and automatic installation stays
        // as it was.
        channelSettingsManager.loadChannelSettings(item)?.let {
            it.installAutomatically = true
            channelSettingsManager.saveChannelSettings(item, it)
        }
    }

    companion object {
        /**
         * Lazy, so the OS and environment are read only on first use. On any other OS, error
         * throws at that first access. On Linux, an unset XDG_CONFIG_HOME falls back to ~/.config.
         */
        private val userData by lazy {
            val appData = if (OS.isWindows) File(System.getenv("APPDATA"))
            else if (OS.isLinux) System.getenv("XDG_CONFIG_HOME")?.let { File(it) } ?: StandardPaths.home.resolve(".config")
            else if (OS.isMac) StandardPaths.home / "Library" / "Application Support"
            else error("unsupported OS")
            appData / "JetBrains Space"
        }

        private val spaceConfigFile by lazy { userData / "jetbrains-space.json" }

        /**
         * Only appConfig.autoUpdateDisabled is replaced, and all other top-level keys and
         * appConfig entries are kept. For example, "{}" with true yields
         * {"appConfig":{"autoUpdateDisabled":true}}. Content that isn't a JSON object, or a
         * non-object appConfig, makes jsonObject throw.
         */
        internal fun configWithChangedAutoUpdate(oldContent: String, autoUpdateDisabledValue: Boolean): String {
            val oldJson = Json.parseToJsonElement(oldContent).jsonObject
            val appConfig = (oldJson["appConfig"] ?: JsonObject(emptyMap())).jsonObject.toMutableMap()

            appConfig.put("autoUpdateDisabled", autoUpdateDisabledValue)

            val changedJson = oldJson.toMutableMap()
            changedJson["appConfig"] = JsonObject(appConfig)

            // The result is re-serialized compactly, so hand-formatted input differs textually
            // even when the value was already set, and the caller then rewrites it.
            return JsonObject(changedJson).toString()
        }

        private fun disableSpaceAppAutoUpdateWithoutProgress() {
            userData.mkdirs()

            // A missing file counts as an empty object, so the first disable creates it. The
            // mkdirs above ensures its directory exists.
            val oldContent = if (spaceConfigFile.exists()) spaceConfigFile.readText() else "{}"
            val newContent = configWithChangedAutoUpdate(oldContent, true)

            if (newContent != oldContent) {
                spaceConfigFile.writeText(newContent)
            }
        }

        private fun isSpaceAppItem(item: LocalFeedItem): Boolean = item.feedItem.applicationType == "Space"

        private fun disableSpaceAppAutoUpdate(item: LocalFeedItem, progress: ActionProgress?) {
            if (!isSpaceAppItem(item)) return

            Logger.info("Disabling auto updates for ${item.feedItem.presentableFullNameAndVersion}")

            progress?.update(i18n.tr("Disabling automatic update…"))
            disableSpaceAppAutoUpdateWithoutProgress()
        }

        private fun enableSpaceAppAutoUpdateWithoutProgress() {
            @Suppress("IfThenToSafeAccess")
            if (!spaceConfigFile.exists()) return

            val oldContent = spaceConfigFile.readText()
            val newContent = configWithChangedAutoUpdate(oldContent, false)

            if (newContent != oldContent) {
                spaceConfigFile.writeText(newContent)
            }
        }

        /**
         * True when every local item is marked isDetected, has another application type, or shares
         * this item's channel. For example, with Space channels A and B installed, uninstalling A
         * finds B (same type, other channel, not detected) and returns false.
         */
        private fun isLastInstalledInstance(item: LocalFeedItem, locals: LocalApplications): Boolean {
            return locals.localItems.value
                .all { it.isDetected || it.applicationType != item.applicationType || it.channelId == item.channelId }
        }

        private fun enableSpaceAppAutoUpdate(item: LocalFeedItem, locals: LocalApplications, progress: ActionProgress?) {
            if (!isSpaceAppItem(item)) return

            // Another installed Space still relies on the disabled updater, so the config is left
            // alone.
            if (!isLastInstalledInstance(item, locals)) {
                Logger.info("There is other channel with application type ${item.applicationType}, skipping enabling auto updates")
                return
            }

            Logger.info("Enabling auto updates for ${item.feedItem.presentableFullNameAndVersion}, because it's the last installed Space")

            progress?.update(i18n.tr("Enabling automatic update…"))
            enableSpaceAppAutoUpdateWithoutProgress()
        }
    }
}
