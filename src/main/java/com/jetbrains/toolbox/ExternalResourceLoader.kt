package com.jetbrains.toolbox

/**
 * Loads remote resources (such as images) that the UI shows; loads between startSession and
 * endSession share one download session.
 */
interface ExternalResourceLoader {
    /**
     * Call before a batch of loads and endSession after it.
     */
    fun startSession()

    fun endSession()

    /**
     * Empty bytes when the resource could not be loaded.
     */
    suspend fun load(uri: String): ByteArray
}
