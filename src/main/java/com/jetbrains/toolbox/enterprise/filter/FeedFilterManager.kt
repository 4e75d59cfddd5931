package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult

/**
 * Keeps only the feed items the organization allows.
 */
interface FeedFilterManager {
    /**
     * Suspends. The result holds only the items the organization allows.
     */
    suspend fun filter(updateFeeds: ApplicationFeedDownloaderResult): ApplicationFeedDownloaderResult
}
