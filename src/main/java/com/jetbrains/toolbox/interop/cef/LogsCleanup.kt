package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.interop.cleanupLogsFolder
import com.jetbrains.toolbox.interop.logsDirectory

suspend fun cleanupLogs() {
    // Runs cleanup on logsDirectory at the time of this call.
    cleanupLogsFolder(logsDirectory)

}
