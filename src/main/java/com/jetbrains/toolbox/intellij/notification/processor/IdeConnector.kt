package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.await
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Talks HTTP to the local server of a running IDE.
 */
class IdeConnector(
    private val client: OkHttpClient = OkHttpClient.Builder()
        // the IDE answers only once the user has chosen, so reads wait as long as the call runs
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
) {
    /**
     * Posts the JSON [body] with the IDE's [token].
     *
     * @return the answer's body, or null when the IDE can't be reached or answers with an error
     */
    suspend fun postJson(url: String, token: String, body: String): String? {
        // The token travels only in this Bearer header and is never written to the log below.
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            // use closes the response on both branches, so the connection is released even when
            // the IDE answers with an error.
            client.newCall(request).await().use { response ->
                if (response.isSuccessful) {
                    // A successful answer without a body also yields null, the same as a failure.
                    response.body?.string()
                } else {
                    // The error body isn't read; only the status code goes to the log.
                    Logger.info("IDE at $url answered ${response.code}")
                    null
                }
            }
        } catch (e: java.io.IOException) {
            // Only IOExceptions are caught here. Any other exception reaches the caller.
            Logger.info("Failed to reach IDE at $url: ${e.message}")
            null
        }
    }
}
