package com.jetbrains.toolbox.datamodel

import java.time.Instant

/**
 * Total size of a directory's files and the latest times any of them was changed or read.
 */
data class DirectoryInfo(
    val size: Long,
    val lastModified: Instant = Instant.EPOCH,
    val lastAccessed: Instant = Instant.EPOCH
)
