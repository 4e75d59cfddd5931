/*
 * Splits the local application entries into three groups and serializes them, together with the
 * remote entries, into a ModelJson for the given pending actions. It also counts local entries
 * with a default update and looks up entries by application type and channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry

/***
 * Holds the local and remote application entries.
 */
class ApplicationManagerModel(
    val localEntries: List<ApplicationManagerModelLocalEntry>,
    val remoteEntries: List<ApplicationManagerModelRemoteEntry>
) {
    fun toJSON(pending: ApplicationPendingActions): ModelJson {
        val partitions =
            localEntries
                .partition { it.localItem.isDetected }
        val channelsFromLink = partitions.second.partition { it.settings?.installedViaLink == true }
        // The ModelJson order is: undetected entries not installed via link, then undetected
        // entries installed via link, then detected entries, then remote entries. Entries with
        // null settings count as not installed via link.
        return ModelJson(
            channelsFromLink.second.map { it.toJSON(pending) },
            channelsFromLink.first.map { it.toJSON(pending) },
            partitions.first.map { it.toJSON(pending) },
            remoteEntries.map { it.toJSON() }
        )
    }

    fun getDefaultUpdatesCount() = localEntries.count { it.getDefaultUpdateItem() != null }

    /**
     * Returns the first entry matching both keys, or null if none matches.
     */
    fun findLocalEntry(applicationType: String, channelId: String) =
        localEntries.find { it.applicationType == applicationType && it.channelId == channelId }

    fun findRemoteEntry(applicationType: String) =
        remoteEntries.find { it.applicationType == applicationType }

}
