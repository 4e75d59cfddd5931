package com.jetbrains.toolbox

/**
 * Shared by the downloads of one feed update: whether any feed loaded, and whether its error is
 * not to be shown.
 */
class FeedDownloadStatus {
    /**
     * Volatile because the downloads of one update may set these from different threads.
     */
    @Volatile
    var successful = false

    @Volatile
    var suppressError = false
}
