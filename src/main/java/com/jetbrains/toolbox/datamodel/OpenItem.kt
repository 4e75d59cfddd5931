/*
 * Builds serializable entries for openable items from either a local feed item (installed, not
 * remote) or a remote feed item (not installed, remote), and orders them with one fixed
 * comparator. Both builders fall back to the feed's presentable name when the custom name is
 * empty.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.InterningStringSerializer
import com.jetbrains.toolbox.LocalFeedItem
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OpenItem(
    val key: String,
    @SerialName("id") val applicationType: String,
    @SerialName("channel_id") val channelId: String = "",
    @SerialName("is_installed") val installed: Boolean,
    @SerialName("is_detected") val detected: Boolean = false,
    val title: String,
    @Serializable(with = InterningStringSerializer::class)
    @SerialName("icon_url") val iconUrl: String = "",
    val build: String,
    @SerialName("project_last_modified") val projectLastModified: Instant,
    @SerialName("is_remote") val isRemote: Boolean,
) : Comparable<OpenItem> {
    override fun compareTo(other: OpenItem): Int = openItemComparator.compare(this, other)

    companion object {
        // Uninstalled items sort before installed ones. Ties put detected items first, then older
        // projectLastModified, then title. Of two installed items where only one is detected, the
        // detected one comes first.
        private val openItemComparator = compareBy<OpenItem>(
            OpenItem::installed,
            { item -> !item.detected },
            OpenItem::projectLastModified,
            OpenItem::title
        )

        fun fromFeedItem(baseItem: LocalFeedItem, customName: String, projectLastModified: Instant): OpenItem =
            OpenItem(
                "${baseItem.feedItem.applicationType}--${baseItem.channel.channelId}",
                baseItem.applicationType,
                baseItem.channelId,
                true,
                baseItem.isDetected,
                customName.ifEmpty { baseItem.feedItem.presentableFullNameAndVersion },
                baseItem.feedItem.iconUrl,
                baseItem.build,
                projectLastModified,
                false
            )

        fun fromFeedItem(baseItem: RemoteFeedItem, customName: String, projectLastModified: Instant): OpenItem =
            OpenItem(
                "${baseItem.applicationType}--${baseItem.hashCode()}",
                baseItem.applicationType,
                installed = false,
                title = customName.ifEmpty { baseItem.presentableFullNameAndVersion },
                iconUrl = baseItem.iconUrl,
                build = baseItem.build,
                projectLastModified = projectLastModified,
                isRemote = true,
            )
    }
}
