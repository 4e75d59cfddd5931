package com.jetbrains.toolbox

import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

/**
 * The HTTP client of the app; it travels in the coroutine context under [Key], so the code that
 * runs inside a session finds it there.
 */
interface DownloadSession : CoroutineContext.Element {
    /**
     * Lets coroutineContext[DownloadSession] find the session.
     */
    companion object Key : CoroutineContext.Key<DownloadSession>

    val httpClient: OkHttpClient

    /**
     * Downloads [url] into memory; [maxLength] is the size the caller expects at most.
     */
    suspend fun getAsync(
        url: String,
        maxLength: Long,
        progress: ActionProgress? = null,
        authorization: String? = null,
        suppressAuthorizationError: Boolean = false
    ): Pair<DownloadResult, ByteArray>

    suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray>

    suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray>

    /**
     * Rebuilds the client from the current proxy settings; a null context keeps the certificates in use.
     */
    fun reconfigureHttpClient(certificateContext: CertificateManagerContext? = null)
}

/**
 * Fails with IllegalStateException when called from a coroutine outside any session.
 */
fun CoroutineContext.getSession(): DownloadSession =
    this[DownloadSession] ?: error("No download session in the coroutine context")

/**
 * Fails the same way as getSession when no session is present.
 */
fun CoroutineContext.getHttpClient(): OkHttpClient = getSession().httpClient
