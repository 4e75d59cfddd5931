/*
 * Runs a Jetty HTTP server on the IPv4 loopback address, started lazily on the first handler
 * registration and stopped by close or a JVM shutdown hook. Each registration hashes the base URL
 * and feed item info into a path prefix and appends a PluginRepositoryHandler to the servlet's
 * handlers. It then returns a Handler that builds full URLs under that prefix.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.util.sha256base64
import java.net.Inet4Address
import java.util.TreeSet
import kotlin.concurrent.thread
import kotlin.random.Random
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.servlet.ServletContextHandler
import org.eclipse.jetty.servlet.ServletHolder
import org.eclipse.jetty.util.thread.QueuedThreadPool
import org.tinylog.kotlin.Logger

/**
 * Local HTTP server on the loopback address that serves plugin repository handlers
 * registered with [resisterHandler].
 */
internal class PluginsProxy(private val portToTryFirst: Int? = null, private val onServerStarted: (hostname: String, port: Int) -> Unit = { _, _ -> }) {

    class JettyServer(
        private val server: Server,
        val baseUrl: String,
        val proxy: MutableProxyServlet,
    ) {
        fun stop() = server.stop()
    }

    // Lazy, so no port is bound until resisterHandler first reads value, and close can check
    // isInitialized so shutdown never starts a server just to stop it.
    private val server: Lazy<JettyServer> = lazy { startHttpServer() }

    // The hook thread is created unstarted, as addShutdownHook requires.
    init {
        // close server on application shutdown
        Runtime.getRuntime().addShutdownHook(thread(false, true, name = "Plugins Proxy Shutdown") {
            Logger.info("Closing plugins proxy server")
            close()
        })
    }

    private fun startHttpServer(): JettyServer {
        val localAddress = Inet4Address.getLoopbackAddress().hostAddress
        // The preferred port is kept only if it is within 1..65535, and is followed by 40 distinct
        // random ports in 1024..65535; with portToTryFirst null or 0, exactly 40 ports are tried.
        val portsToTry = (
                sequenceOf(portToTryFirst).filterNotNull().filter { it in 1..65535 } + generateSequence { Random.nextInt(1024, 65536) }.distinct().take(40)
        )
        // Sorted attempted ports for the final message; each failure is added to errorsCollector
        // as a suppressed exception.
        val testedPorts = TreeSet<Int>()
        val errorsCollector = Exception()

        for (port in portsToTry) {
            testedPorts += port
            try {
                fun createThreadPool() = QueuedThreadPool(8, 1).apply {
                    name = "IntelliJ Plugins HTTP Proxy"
                    isDaemon = true
                }
                fun createJettyServer(): Server = Server(createThreadPool())
                // Per Jetty's constructor, the two counts are acceptors and selectors, and the
                // host limits binding to the loopback interface.
                fun Server.addLocalhostOnlyServerConnector(): ServerConnector = run {
                    val connections = 1
                    val threads = 1
                    ServerConnector(this, threads, connections)
                }.apply {
                    host = localAddress
                    this.port = port
                    addConnector(this)
                }
                fun createServletHandler(): ServletContextHandler {
                    return ServletContextHandler()
                }
                val jetty = createJettyServer()
                val connector = jetty.addLocalhostOnlyServerConnector()
                val proxy = MutableProxyServlet()
                val holder = ServletHolder(proxy)
                val servletHandler = createServletHandler()
                holder.setInitParameter("selectors", "1")
                servletHandler.addServlet(holder, "/*")
                jetty.handler = servletHandler
                jetty.start()
                // Returning ends the loop at the first port where start succeeds.
                return JettyServer(jetty, "http://${connector.host}:${connector.port}", proxy)
                    .also {
                        Logger.info { "Started IntelliJ Plugins HTTP server on ${it.baseUrl}" }
                        onServerStarted(connector.host, connector.port)
                    }

            } catch (t: Throwable) {
                Logger.debug(t) { "Failed to start Jetty on $port. ${t.message}" }
                errorsCollector.addSuppressed(t)
            }
        }
        // Reached only when every candidate failed; the cause carries all attempts as suppressed
        // exceptions.
        throw Error("Failed to start plugins HTTP server on any of port on $localAddress: ${testedPorts.joinToString(", ")}", errorsCollector)
    }

    fun close() {
        if (server.isInitialized()) {
            try {
                server.value.stop()
            } catch (t: Throwable) {
                Logger.warn("Failed to stop plugins HTTP server. ${t.message}", t)
            }
        }
    }

    fun resisterHandler(feedItemInfo: String, targetUrl: String, authorizationHeaderValue: () -> String?): Handler {
        val server = server.value
        // The same base URL and feed item info always give the same prefix; stripping '/', '=',
        // '+' and '-' from the hash text leaves a single path segment after 'plugins/'.
        val handlerName = "plugins/" +
                "prefix${server.baseUrl}magic${feedItemInfo}string".sha256base64()
                    .replace("/", "")
                    .replace("=", "")
                    .replace("+", "")
                    .replace("-", "")
        return PluginRepositoryHandler(
            feedItemInfo = feedItemInfo,
            targetUrl = targetUrl,
            authorizationHeaderValue = authorizationHeaderValue,
            handlerPrefixNoSlashes = handlerName
        ).also { server.proxy.handlers += it }.let { Handler(server.baseUrl, it) }

    }

    inner class Handler(private val baseUrl: String, private val handler: PluginRepositoryHandler) {
        fun makeRelativeUrl(relativeUrl: String): String {
            return listOf(
                baseUrl.trim('/'),
                handler.handlerPrefix.trim('/'),
                relativeUrl.trimStart('/')
            ).filter { it.isNotEmpty() }.joinToString("/")
        }

        override fun toString(): String {
            return "Handler('${makeRelativeUrl("")} -> ${handler.targetUrl}')"
        }
    }
}
