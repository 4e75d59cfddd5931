package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.interop.cleanupLogsFolder
import com.jetbrains.toolbox.interop.getLogsDirectory

suspend fun cleanupLogs() {
    // Runs cleanup on the directory returned by getLogsDirectory at the time of this call.
    cleanupLogsFolder(getLogsDirectory())

}
