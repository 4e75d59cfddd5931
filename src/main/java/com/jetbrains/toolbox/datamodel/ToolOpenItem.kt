package com.jetbrains.toolbox.datamodel

/**
 * One way to open a tool: an installed build of a channel at [path], [custom] when the feed marks
 * it as a private open item.
 */
data class ToolOpenItem(
    val id: String,
    val custom: Boolean,
    val location: String,
    val path: String,
    val feedItem: FeedItem
) {
    /**
     * The feed item to activate, identified by type and build.
     */
    data class FeedItem(
        val applicationType: String,
        val build: String,
        val name: String,
        val iconUrl: String
    )

    companion object {
        /**
         * Copies only the four fields needed to find and show the build, so the open item keeps no
         * RemoteFeedItem.
         */
        fun fromFeedItem(item: RemoteFeedItem): FeedItem =
            FeedItem(item.applicationType, item.build, item.name, item.iconUrl)
    }
}
