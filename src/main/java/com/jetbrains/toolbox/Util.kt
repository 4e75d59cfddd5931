/*
 * Shared helpers for hex-encoding byte arrays, formatting byte counts in 1024-based units,
 * matching text against a filter, and shutting the process down after a best-effort statistics
 * report.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.system.exitProcess

fun ByteArray?.toHex(): String = this?.joinToString(separator = "") { "%02x".format(it) } ?: ""

fun humanFileSize(bytes: Long, precision: Int = 0): String {
    return humanMemorySize(bytes.toDouble(), precision)
}

fun humanMemorySize(volume: Double, precision: Int = 0, withSpace: Boolean = true): String {
    var size = volume

    val units = if (withSpace) {
        listOf(" bytes", " KB", " MB", " GB")
    } else {
        listOf("", "k", "m", "g")
    }

    // Divides by 1024 until the value drops below 1024. For example, 1536 bytes with precision 1
    // gives "1.5 KB". Values beyond the last listed unit fall through to TB.
    for (unit in units) {
        if (size < 1024.0) {
            return "%.${precision}f".format(size) + unit
        }
        size /= 1024.0
    }

    return "%.${precision}f".format(size) + if (withSpace) " TB" else "t"
}

suspend fun exitGracefully(statisticsManager: StatisticsManager, reason: String) {
    withContext(SupervisorJob() + Dispatchers.IO) {
        Logger.info("Shutting down. Reason: $reason")

        launch { statisticsManager.reportStatistics() }

        // The report runs in a child coroutine that nothing awaits, so this one-second wait is its
        // only chance to finish before exitProcess ends the JVM.
        delay(1000L)
        exitProcess(0)
    }
}

infix fun String.valueMatches(filter: String): Boolean {
    // An empty filter matches every string.
    return filter.isEmpty() || this.contains(filter, ignoreCase = true)
}
