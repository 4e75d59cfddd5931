/*
 * Binds the header, progress, session and status once, so each call passes one feed location to
 * the downloader's updateFeed and returns its flow.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow

internal class ApplicationFeedDownloaderUpdateFeed(private val downloader: ApplicationFeedDownloader,
private val authorizationHeader: String?,
private val progress: ActionProgress,
private val session: DownloadSession,
private val status: FeedDownloadStatus) {

suspend operator fun invoke(feed: FeedLocation): Flow<ParsedFeed> =
  downloader.updateFeed(feed, authorizationHeader, progress, session, status)

}
