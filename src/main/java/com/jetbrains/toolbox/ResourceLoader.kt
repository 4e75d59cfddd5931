/*
 * Fetches a URI's bytes through the download manager and reuses one session between startSession
 * and endSession.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.DownloadManager

class ResourceLoader(private val downloadManager: DownloadManager, private val progressManager: ProgressManager) : ExternalResourceLoader {

    /**
     * Null outside a session, and load then creates a fresh session for each call.
     */
    private var session: DownloadSession? = null

    override fun startSession() {
        session = downloadManager.createSession()
    }

    override fun endSession() {
        session = null
    }

    override suspend fun load(uri: String): ByteArray {
        val progress: ActionProgress = progressManager.createProgress(uri, ActionProgress.ProgressType.HIDDEN)

        val downloadSession = session ?: downloadManager.createSession()

        // Downloads are capped at CONTENT_SIZE_LIMIT_BYTES, and any result other than Downloaded
        // returns an empty byte array.
        val (result, data) = downloadSession.getAsync(uri, CONTENT_SIZE_LIMIT_BYTES, progress)
        return  when (result) {
            is DownloadResult.Downloaded -> data
            else -> ByteArray(0)
        }
    }

    companion object {
        const val CONTENT_SIZE_LIMIT_BYTES = 5_000_000L
    }
}
