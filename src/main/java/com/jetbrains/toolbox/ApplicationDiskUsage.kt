package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * Disk space held by old builds, the download cache and leftover IDE directories.
 */
interface ApplicationDiskUsage : CoroutineScope {
    /**
     * A StateFlow: a new collector gets the current usage at once, then each change.
     */
    val diskUsage: StateFlow<DiskUsage>
    suspend fun clearDownloadCache()

    /**
     * Returns the directories that could not be removed.
     */
    suspend fun removeLeftoverIDEDirs(oldConfigDirs: List<LeftoverIDEDirectoryInfo>): List<LeftoverIDEDirectoryInfo>
}
