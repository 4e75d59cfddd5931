/*
 * Holds the app's own settings as an immutable serializable data class, with defaults on every
 * field so missing JSON keys fall back to them. Per-project state lives in the projects map keyed
 * by path. Read-only properties derive the favorite and hidden views from that map. The mark and
 * set methods return a new copy with one entry replaced, and the companion holds separate Json
 * setups for reading, writing to disk, and plain strings.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SelfSettings(
    val internal: InternalSettings = InternalSettings(),
    val autostart: Boolean = true,
    val install_location: String? = null,
    @SerialName("channel_rollback_max_history") val channelHistory: Int = 2,
    val ordering: OrderingSettings = OrderingSettings(),
    val projects: Map<String, ProjectSettings> = emptyMap(),
    val proxy: ProxySettings = ProxySettings(),
    @SerialName("shell_scripts") val shellScripts: ShellScriptsSettings = ShellScriptsSettings(),
    val statistics: StatisticsSettings = StatisticsSettings(),
    val network: NetworkSettings = NetworkSettings(),
    val ui: UISettings = UISettings(),
    val tools: ToolsSettings = ToolsSettings(),
    val update: UpdateSettings = UpdateSettings(),
    @SerialName("jetbrains_account") val jba: JetBrainsAccountSettings = JetBrainsAccountSettings(),
    val intellijPluginsPort: Int? = null,
) {
    companion object {
        /**
         * Parsing tolerates keys this class does not declare, so settings files carrying extra
         * fields still decode.
         */
        val parser = Json {
            ignoreUnknownKeys = true
        }

        /**
         * Output is indented with two spaces; unknown keys are also ignored if this instance is
         * used for decoding.
         */
        val diskWriter = Json {
            prettyPrint = true
            prettyPrintIndent = "  "
            ignoreUnknownKeys = true
        }

        /**
         * Default Json configuration: compact output, and unknown keys are rejected on decode.
         */
        val stringer = Json {}
    }

    val favoriteProjects: Set<String>
        get() = projects.filterValues { it.favorite }.keys.toSet()

    // unparsable hidden timestamps map to Instant.MIN
    val hiddenProjects: Map<String, Instant>
        get() = projects.filterValues { it.hidden.isNotEmpty() }.mapValues {
            kotlin.runCatching {
                Instant.from(TOOLBOX_FORMATTER.parse(it.value.hidden))
            }.getOrDefault(Instant.MIN)
        }

    fun getDefaultOpenItem(projectPath: String): ApplicationIdAndChannel {
        return projects[projectPath]?.open ?: ApplicationIdAndChannel.Empty
    }

    /**
     * Example: with 3 local and 2 manual entries, a local match returns 0 to 2, the manual entry
     * at index 1 returns 4, and an unknown pair returns 5. A pair present in both lists takes its
     * local index, since local is searched first.
     */
    fun getOrderingIndex(applicationId: String, channel: String): Int {
        ordering.apply {
            local.apply {
                val index = indexOfFirst { it.applicationId == applicationId && it.channelId == channel }
                if (index >= 0) {
                    return index
                }
            }

            // order manual installs at the end of auto installs, but preserve relative order in the underlying list
            manual.apply {
                val index = indexOfFirst { it.applicationId == applicationId && it.channelId == channel }
                if (index >= 0) {
                    return index + local.size
                }
            }

            // not found in either list: place after all known entries
            return local.size + manual.size
        }
    }

    /**
     * Hidden state is stored as the formatted current time, or as an empty string to unhide, which
     * hiddenProjects then skips. A path with no entry starts from default ProjectSettings.
     */
    fun markProjectHidden(path: String, hidden: Boolean): SelfSettings {
        val projectSettings = projects[path] ?: ProjectSettings()
        // Map plus replaces any existing entry for the path, so each path keeps a single entry.
        return copy(
            projects = projects + (path to projectSettings.copy(hidden = if (hidden) TOOLBOX_FORMATTER.format(Instant.now()) else "")))
    }

    fun markProjectFavorite(path: String, favorite: Boolean): SelfSettings {
        val projectSettings = projects[path] ?: ProjectSettings()
        return copy(
            projects = projects + (path to projectSettings.copy(favorite = favorite))
        )
    }

    /**
     * Passing null clears the stored choice, and getDefaultOpenItem then falls back to
     * ApplicationIdAndChannel.Empty.
     */
    fun setProjectDefaultOpenItem(path: String, idAndChannel: ApplicationIdAndChannel?): SelfSettings {
        val projectSettings = projects[path] ?: ProjectSettings()

        return copy(
            projects = projects + (path to projectSettings.copy(open = idAndChannel))
        )
    }

}
