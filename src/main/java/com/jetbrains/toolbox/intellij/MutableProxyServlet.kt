/*
 * Proxies each request to the first registered handler that maps its path, and attaches that
 * handler's token as an Authorization header. rewriteTarget picks the target and stores either the
 * token or a failure marker as request attributes. onProxyRewriteFailed and addProxyHeaders read
 * those attributes later for the same request. An unmapped path gets 406, while a failing token
 * lookup gets 503.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.getDurationTracer
import jakarta.servlet.http.HttpServletRequest
import jakarta.servlet.http.HttpServletResponse
import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.proxy.ProxyServlet
import org.slf4j.LoggerFactory
import org.tinylog.Logger
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.Logger as Slf4jLogger

internal class MutableProxyServlet : ProxyServlet() {
    /**
     * Handlers are checked in list order, so an earlier handler wins when prefixes overlap. The
     * copy-on-write list lets handlers be added or removed while requests iterate over it.
     */
    val handlers = CopyOnWriteArrayList<PluginRepositoryHandler>()

    override fun createLogger(): Slf4jLogger = LoggerFactory.getLogger(javaClass)

    override fun onProxyRewriteFailed(clientRequest: HttpServletRequest, proxyResponse: HttpServletResponse) {
        if (clientRequest.getAttribute("Toolbox_CODE") != null) {
            sendProxyResponseError(clientRequest, proxyResponse, 503)
        } else {
            sendProxyResponseError(clientRequest, proxyResponse, 406)
        }
    }

    override fun rewriteTarget(clientRequest: HttpServletRequest): String? {
        // The lazy sequence stops at the first non-null mapping, so mapUrl is not called on the
        // handlers after it.
        val match = handlers.asSequence().mapNotNull { handler -> handler.mapUrl(clientRequest.requestURI)?.let { it to handler } }.firstOrNull()
        if (match == null) {
            Logger.warn { "Requesting unmapped URL: ${clientRequest.method} ${clientRequest.requestURI}" }
            return null
        }
        val (url, handler) = match
        val duration = getDurationTracer()
        val token = try {
            handler.authToken
        } catch (t: Throwable) {
            // This marks the failure so that onProxyRewriteFailed answers 503 rather than the 406
            // used for unmapped paths.
            clientRequest.setAttribute("Toolbox_CODE", true)
            Logger.warn(t) { "Failed to get auth token for ${handler}. ${t.message}" }
            return null
        }
        if (token != null) {
            clientRequest.setAttribute("Toolbox_TOKEN", token)
        }
        Logger.info {
            "Requesting ${clientRequest.method} ${clientRequest.requestURI} to $url " +
            "${if (token != null) "with token (took ${duration()})" else "no token"}" +
            "[${handler.feedItemInfo}]"
        }
        Logger.debug {
            buildString {
                append("Headers for ${clientRequest.method} [${handler.feedItemInfo}]: ")
                Collections.list(clientRequest.headerNames).forEach { header ->
                    Collections.list(clientRequest.getHeaders(header)).forEach { value ->
                        append("$header: $value, ")
                    }
                }
            }.trim().trim(',')
        }
        return url
    }

    /**
     * Only a token stored by rewriteTarget is sent. A null token leaves no attribute and therefore
     * no header.
     */
    override fun addProxyHeaders(clientRequest: HttpServletRequest, proxyRequest: Request) {
        (clientRequest.getAttribute("Toolbox_TOKEN") as? String)?.let { token ->
            proxyRequest.header("Authorization", token)
        }
    }
}
