/*
 * Holds the self-update state as an immutable snapshot, with defaults meaning "no update known,
 * none running".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.WhatsNew

data class UpdateInfo(
    val updateAvailable: Boolean = false,
    val latestVersion: String? = null,
    val whats_new: WhatsNew? = null,
    val updateRunning: Boolean = false,
    val compatibilityIssues: List<String> = emptyList(),
    val filter: SelfUpdateFilter = SelfUpdateFilter(emptyList()),
    val currentFeedItem: RemoteFeedItem? = null
) {
    val current = Build.version

    val name: String
        get() = "Toolbox App"

    /**
     * `latestVersion` is shown only when an update is flagged and known. For example,
     * `updateAvailable=true` with `latestVersion=null` falls back to `Build.version`.
     */
    val version: String
        get() = if (updateAvailable && latestVersion != null)
            latestVersion
        else
            current

    val nameAndVersion: String
        get() = "$name $version"
}
