package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

/**
 * The app's own log folder (toolbox.log, child process output, post-install step logs), created on
 * first use.
 */
val logsDirectory: File by lazy {
    (StandardPaths.appLocalDataLocationFile / "logs").apply { mkdirs() }
}

/**
 * Logs older than this are deleted by [cleanupLogsFolder].
 */
private val maxLogAge = Duration.ofDays(30)

/**
 * Deletes the files and folders of [folder] not changed for [maxLogAge], except the app's own
 * toolbox.log and its backup, which the log writer rotates itself.
 */
suspend fun cleanupLogsFolder(folder: File) = withContext(Dispatchers.IO) {
    // With maxLogAge at 30 days, a run on the 40th of a 40-day span deletes whatever was last
    // changed before day 10.
    val oldest = Instant.now().minus(maxLogAge).toEpochMilli()
    (folder.listFiles() ?: emptyArray()).forEach { file ->
        if (file.name.startsWith("toolbox.log") || file.lastModified() >= oldest) return@forEach
        // listFiles gives null for a missing or unreadable folder, and then nothing is deleted.
        // Names starting with "toolbox.log" are always kept, whatever their age.
        Logger.debug("Log '$file' is too old, deleting it")
        // A failed recursive delete may already have removed part of the folder's contents.
        if (!file.deleteRecursively()) {
            Logger.info("Unable to delete log '$file'")
        }
    }
}
