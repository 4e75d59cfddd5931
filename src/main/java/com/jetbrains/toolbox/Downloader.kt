/*
 * Shared HTTP plumbing: file-level connection and thread pools, a request builder, and two
 * converters that map an HTTP response or an IOException onto DownloadResult. Successful responses
 * become Downloaded carrying only header metadata. Throttling, server errors and I/O failures
 * become NotConnected. Other error codes become Failed.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.DownloadResult.Downloaded
import com.jetbrains.toolbox.DownloadResult.Failed
import com.jetbrains.toolbox.DownloadResult.NotConnected
import com.jetbrains.toolbox.DownloadResult.NotModified

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionPool
import okhttp3.Request
import okhttp3.Response

import org.tinylog.kotlin.Logger

/**
 * OkHttp keeps at most two idle connections, and each one is evicted after one minute unused.
 */
internal val connectionPool: ConnectionPool = ConnectionPool(2, 1, TimeUnit.MINUTES)

/**
 * Authorization is added only when non-null, and the builder is returned so callers can add more
 * before building.
 */
fun createNewRequest(url: String, authorization: String?): Request.Builder = Request.Builder()
    .url(url)
    .header("User-Agent", Build.userAgent)
    .apply { if (authorization != null) addHeader("Authorization", authorization) }

fun Response.toDownloadResult(size: Long? = null): DownloadResult {
    return when (code) {
        in 200..299 -> {
            val lastModified = header("Last-Modified")
            val eTag = header("ETag")
            val contentType = header("Content-Type")
            // An explicit size wins over Content-Length. A missing or non-numeric header, such as
            // "abc", yields 0.
            val contentLength = size ?: header("Content-Length")?.toLongOrNull() ?: 0L
            // do not attempt to obtain response body here
            // ensure that almost no network work was done
            Downloaded(null, lastModified, eTag, null, contentType, contentLength)
        }

        304 -> NotModified

        400 -> {
            Logger.debug("Bad Request: ${request.url} Headers:")
            Logger.debug(request.headers.toString())
            Failed("Bad Request")
        }

        401 -> Failed("Authorization required")

        // Throttling is grouped with 5xx as NotConnected rather than Failed.
        429 -> NotConnected("Request throttled")

        403 -> Failed("Forbidden")

        404 -> Failed("${request.url} not found")

        416 -> Failed("Range error")

        in 500..599 -> {
            NotConnected("Server error")
        }

        else -> {
            // Covers 3xx other than 304 and any 4xx not listed above.
            Failed("Unexpected HTTP status code $code")
        }
    }
}

/**
 * Every IOException becomes NotConnected, and url only enriches the message.
 */
internal fun IOException.toDownloadResult(url: String): DownloadResult {
    val message = when (this) {
        is ConnectException -> "Connection to $url failed: $message"
        is UnknownHostException -> "Host $url not found: $message"
        is SocketTimeoutException -> "Connection to $url timed out: $message"
        else -> message ?: "Unknown IO error $this"
    }
    return NotConnected(message)
}

/**
 * Threads are created on demand and idle ones are reused.
 */
internal val executorService: ExecutorService = Executors.newCachedThreadPool()
