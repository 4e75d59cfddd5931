package com.jetbrains.toolbox.datamodel

/**
 * Disk space the app's data takes: builds kept besides the active ones, the download cache and
 * directories left behind by removed IDEs.
 */
data class DiskUsage(
    val oldBuildsBytes: Long = 0L,
    val downloadCacheBytes: Long = 0L,
    val leftoverIDEDirectoryInfo: List<LeftoverIDEDirectoryInfo> = emptyList(),
    val versionsDirectoryInfo: List<DirectoryInfo> = emptyList()
)
