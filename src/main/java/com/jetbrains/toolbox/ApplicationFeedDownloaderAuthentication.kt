/*
 * Finds the Authorization header for one feed: if the location has an authenticator, it gets a
 * token through the downloader's account manager; otherwise, or without a token, null.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.download.getToken

import kotlinx.coroutines.CoroutineScope

internal class ApplicationFeedDownloaderAuthentication(private val feedLocation: FeedLocation,
private val downloader: ApplicationFeedDownloader) {

suspend operator fun invoke(coroutineScope: CoroutineScope): String? {
  val token: SecureAccountToken? = feedLocation.authenticator?.getToken(downloader.accountManager)
  return token?.authorizationHeader
}
}
