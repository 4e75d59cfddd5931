package com.jetbrains.toolbox

import java.time.Duration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.jetbrains.toolbox.manager.DownloadManager
import org.tinylog.kotlin.Logger

/**
 * Runs background tasks periodically in the download manager's scope, so they stop with it, each run
 * inside a download session.
 */
class BackgroundTaskScheduler(
    private val downloadManager: DownloadManager,
    private val period: Duration = Duration.ofHours(1),
) {
    /** Runs the task every period, the first time one period from now. */
    fun schedule(task: suspend () -> Unit) = runPeriodically(period.toMillis(), task)

    /** Runs the task after the initial delay, then every period. */
    fun runAndSchedule(initialDelay: Long, task: suspend () -> Unit) = runPeriodically(initialDelay, task)

    private fun runPeriodically(initialDelay: Long?, task: suspend () -> Unit) = downloadManager.launch {
        var nextDelay = initialDelay
        while (true) {
            try {
                runTaskAfterDelay(nextDelay) { withContext(downloadManager.createSession()) { task() } }
            } catch (t: CancellationException) {
                throw t
            } catch (t: Throwable) {
                Logger.error(t, "Background task failed")
            }
            nextDelay = period.toMillis()
        }
    }
}

/**
 * A null delay runs the task immediately; otherwise it waits that many milliseconds.
 */
private suspend fun CoroutineScope.runTaskAfterDelay(initialDelay: Long?, task: suspend () -> Unit) {
    if (initialDelay != null) {
        delay(initialDelay)
    }
    task()
}
