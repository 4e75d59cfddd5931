/*
 * Describes one proxied repository: it strips its path prefix from request paths, appends the rest
 * to targetUrl, and calls the token supplier again on each authToken read.
 */
package com.jetbrains.toolbox.intellij

internal class PluginRepositoryHandler(
    val feedItemInfo: String,
    val targetUrl: String,
    private val authorizationHeaderValue: () -> String?,
    private val handlerPrefixNoSlashes: String,
) {
    val handlerPrefix = "/$handlerPrefixNoSlashes"

    // Maps a request path under the handler prefix to the same relative path under targetUrl
    fun mapUrl(requestUrl: String?): String? { return "${targetUrl.trimEnd('/')}/${requestUrl
        ?.trim('/')
        ?.replace("/+".toRegex(), "/")
        ?.trimPrefixOrNull(handlerPrefixNoSlashes)
        ?.trim('/')
        ?: return null
    }"
    }

    private fun String.trimPrefixOrNull(prefix: String) = if (startsWith(prefix)) substring(prefix.length) else null

    val authToken: String?
        get() = authorizationHeaderValue.invoke()

    override fun toString(): String = "PluginRepositoryHandler($feedItemInfo $targetUrl => $handlerPrefix)"
}
