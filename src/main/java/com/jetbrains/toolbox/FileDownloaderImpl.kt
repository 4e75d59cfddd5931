/*
 * Downloads a URL into a file, resuming from the bytes already on disk and sharing one download
 * per URL through the download manager. getFile registers with the manager, and if another
 * download of the same URL is running it waits for that one first. It then works out the expected
 * size and calls getFromOffset up to 20 times; each call appends to the file from its current
 * length. The progress object's cancel state is read by the retry loop, the read loop and a
 * watcher coroutine that can cancel the HTTP call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FileDownloader
import java.io.File
import java.io.InterruptedIOException
import kotlin.coroutines.coroutineContext
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import okhttp3.Request
import okio.appendingSink
import okio.buffer
import org.tinylog.kotlin.Logger

class FileDownloaderImpl(private val downloadManager: DownloadManager) : FileDownloader {
    override suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String?): DownloadResult {
        val wrapper = downloadManager.registerDownload(url, progress)
        // registerDownload hands back a different tracker when this URL is already being
        // downloaded; only in that case does this call wait.
        if (wrapper != progress) {
            // The same url is already being downloaded; wait for that download to finish
            wrapper.awaitFinish()

            // If the shared download was not cancelled and the size is unknown or matches,
            // execution falls through, so the size check below usually returns without a new
            // request.
            if (wrapper.state.value.isCanceled ||
                (exactSize >= 0 && targetFile.length() != exactSize)) {
                return DownloadResult.Failed("Cancelled")
            }
        }
        val size = targetFile.length()

        // A negative exactSize means unknown. tryGetSize yields null or -1 when it cannot tell,
        // and both become -1.
        val expectedSize = when {
            exactSize >= 0 -> exactSize
            else -> tryGetSize(url, authorization) ?: -1
        }

        // Example: 500 bytes on disk and 500 expected returns with no GET. A file length is never
        // negative, so an unknown size (-1) never matches here.
        if (size == expectedSize) {
            return DownloadResult.Downloaded(null, null, null, null, null, size)
        }

        // This seeds progress with the bytes already stored and only moves it forward. For
        // example, progress at 300 with 500 on disk advances by 200.
        if (size > progress.currentStep) {
            progress.advance(size - progress.currentStep)
        }
        progress.totalSteps(expectedSize)

        // One builder serves every attempt. OkHttp's header() replaces an earlier value, so each
        // retry sends only its current Range.
        val request = createNewRequest(url, authorization).get()

        // Bytes appended by a failed attempt stay in the file, and the next attempt resumes after
        // them.
        for (tries in 0 until 20) {
            if (progress.state.value.isCanceled) {
                return DownloadResult.Cancelled
            }

            val oldSize = targetFile.length()

            val result = getFromOffset(request, oldSize, targetFile, exactSize, progress)

            // These errors end the retries. A range error counts as complete at the current file
            // length.
            if (result is DownloadResult.Failed) {
                if (result.error == "Authorization required") {
                    return result
                }

                if (result.error == "Forbidden") {
                    return result
                }

                if (result.error == "Range error") {
                    return DownloadResult.Downloaded(null, null, null, null, null, targetFile.length())
                }

                if (result.error.endsWith("not found")) {
                    return result
                }

                Logger.info("Download attempt failed: ${result.error}, retrying")

                // wait longer after each failed attempt before retrying
                kotlinx.coroutines.delay(1000L * tries)
                continue
            }

            return result
        }

        return DownloadResult.Failed("Failed to download $url in 20 attempts")
    }

    /**
     * Returns Content-Length when the HEAD response succeeds. It returns null if that header is
     * missing or not a number, and -1 on an unsuccessful status.
     */
    private suspend fun tryGetSize(url: String, authorization: String?): Long? {
        val request = createNewRequest(url, authorization).head()

        return coroutineContext.getHttpClient().newCall(request.build()).await().use {
            if (it.isSuccessful) {
                it.header("Content-Length")?.toLongOrNull()
            } else {
                -1
            }
        }
    }

    private suspend fun getFromOffset(
        request: Request.Builder,
        fromByte: Long,
        targetFile: File,
        expectedSize: Long,
        progress: ActionProgress
    ): DownloadResult {
        if (expectedSize != -1L) {
            if (fromByte > expectedSize) {
                return DownloadResult.Failed("Response is too long: $fromByte received, expected $expectedSize")
            } else if (fromByte == expectedSize) {
                return DownloadResult.Downloaded(null, null, null, null, null, expectedSize)
            }
        }

        // The range is open-ended from the first missing byte. For example, 1000 stored bytes
        // gives "bytes=1000-".
        if (fromByte > 0) {
            request.header("Range", "bytes=$fromByte-")
        }

        // The deadline adds the timeout's seconds and nanoseconds parts. It covers the whole
        // attempt, not each read.
        val mark = TimeSource.Monotonic.markNow()
        val networkDownloadTimeout = downloadManager.networkDownloadTimeout
        val timeout = mark +
                (networkDownloadTimeout.seconds.toDuration(DurationUnit.SECONDS) +
                        networkDownloadTimeout.nano.toDuration(DurationUnit.NANOSECONDS))

        val call = coroutineContext.getHttpClient().newCall(request.build())
        return call.await().use { response ->
            try {

                val result = response.toDownloadResult(targetFile.length())

                // Any result other than Downloaded is returned before the body is read.
                if (result !is DownloadResult.Downloaded) {
                    return result
                }

                val range = response.header("Content-Range")

                Logger.info("Downloading from ${response.request.url} (offset $fromByte, Content-Range: $range)")

                // This watcher in the manager's scope suspends until it is cancelled. If progress
                // was cancelled by then, it also cancels the HTTP call.
                val receivingJob = downloadManager.launch {
                    try {
                        awaitCancellation()
                    } finally {
                        if (progress.state.value.isCanceled) {
                            call.cancel()
                        }

                    }
                }

                val body = response.body ?: return response.toDownloadResult(0)
                body.use {
                    val source = body.source()
                    // The appending sink keeps earlier bytes, so the file grows across attempts.
                    val sink = targetFile.appendingSink().buffer()
                    source.use {
                        sink.use {
                            try {
                                // Each pass checks for cancellation, reads up to 2048 bytes and
                                // flushes them. The flush lets the next retry measure its offset
                                // from targetFile.length().
                                while (true) {
                                    if (progress.state.value.isCanceled) {
                                        call.cancel()
                                        return DownloadResult.Cancelled
                                    } else if (call.isCanceled()) {
                                        return if (progress.state.value.isCanceled) {
                                            DownloadResult.Cancelled
                                        } else {
                                            DownloadResult.Failed("Cancelled")
                                        }
                                    }

                                    val read = source.read(sink.buffer, 2048)

                                    sink.flush()

                                    if (read < 0) {
                                        break
                                    }

                                    progress.advance(read)

                                    // A timeout is reported as a failure, which getFile retries
                                    // from the new file length.
                                    if (timeout.hasPassedNow()) {
                                        call.cancel()
                                        return DownloadResult.Failed("Timeout")
                                    }
                                }
                            } catch (t: InterruptedIOException) {
                                call.cancel()
                                return DownloadResult.Failed("Timeout")
                            } catch (t: Throwable) {
                                call.cancel()
                                return DownloadResult.Failed(t.message ?: "Unknown error")
                            }
                            sink.writeAll(source)
                            sink.flush()
                        }
                    }
                }

                receivingJob.cancel()
                // The Downloaded result was built before this attempt's bytes were written.
                result
            } catch (t: Throwable) {
                Logger.info(t, "Error reading ${call.request().url}. ${t.message}")
                return DownloadResult.Failed(t.message ?: "Unknown error")
            }
        }
    }
}
