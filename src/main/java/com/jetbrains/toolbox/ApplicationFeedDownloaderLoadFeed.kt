/*
 * Downloads one application feed over HTTP with the build's user agent and an optional
 * Authorization header, then parses the body into a ParsedFeed paired with ProcessIncludes.YES. A
 * successful parse marks the shared status as successful. Network failures, parse failures and
 * non-success responses are logged and return null. A 403 for a location that skips updates when
 * unauthorized also puts off preview-feed updates in storage for one day.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.temporal.ChronoUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

import okhttp3.Request

import org.tinylog.kotlin.Logger

internal class ApplicationFeedDownloaderLoadFeed(
private val feedLocation: FeedLocation,
private val session: DownloadSession,
private val status: FeedDownloadStatus,
private val authorizationHeader: String?,
private val downloader: ApplicationFeedDownloader) {

suspend operator fun invoke(coroutineScope: CoroutineScope): Pair<ParsedFeed, ApplicationFeedDownloader.ProcessIncludes>? {
  val request = Request.Builder()
    .url(feedLocation.url)
    .header("User-Agent", Build.userAgent)
    
  // The header is only set when authentication produced one, so anonymous feeds are requested
  // without it.
  if (authorizationHeader != null) {
    request.header("Authorization", authorizationHeader)
  }
  
  val req = request.build()
  
  val response = try {
    session.httpClient.newCall(req).await()
  } catch (t: IOException) {
    val error = when (t) {
      is ConnectException -> "Connection to ${req.url} failed: ${t.message}"
      is UnknownHostException -> "Host ${req.url} not found: ${t.message}"
      is SocketTimeoutException -> "Connection to ${req.url} timed out: ${t.message}"
      else -> t.message ?: "Unknown IO error $coroutineScope"
    }
    Logger.warn("Unable to download feed from ${feedLocation.url}: $error")
    // A proxy-authentication failure is recognised only by this exact message text and sets
    // suppressError on the shared status.
    if (t.message == "Failed to authenticate with proxy") {
      status.suppressError = true
    }
    return null
  } catch (_: Throwable) {
    // any other failure yields no feed
    return null
  }
  
  return response.use {
    if (it.isSuccessful) {
      try {
        // If the body is null, the safe calls make this branch null, the same result as a caught
        // parse error.
        it.body?.byteStream()?.use { inputStream ->
          val json = downloader.applicationFeedJSONLoader.parse(feedLocation.url, inputStream)
          status.successful = true
          ParsedFeed(feedLocation.url, json) to ApplicationFeedDownloader.ProcessIncludes.YES
        }
      } catch (t: Throwable) {
        Logger.warn(t, "Unable to parse feed from '${feedLocation.url}': ${t.message}")
        null
      }
    } else {
      // skipUpdatePreviewFeedUntil is stored as epoch milliseconds for now plus one day; the
      // response still yields null.
      if (it.code == 403 && feedLocation.shouldSkipUpdateWhenUnauthorized) {
        downloader.storageManager.storage.update { storage ->
          storage.copy(skipUpdatePreviewFeedUntil = Instant.now().plus(1, ChronoUnit.DAYS).toEpochMilli())
        }
      }
      Logger.warn("Unable to download feed from ${feedLocation.url}: ${it.message}")
      null
    }
  }
}
}
