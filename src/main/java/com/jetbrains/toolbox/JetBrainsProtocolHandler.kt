package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Hands each `jetbrains://` URL to the first of handlers that can handle it, in list order.
 */
class JetBrainsProtocolHandler(private val handlers: List<ProtocolHandler>) : ProtocolHandler {
    /**
     * True when any handler can take the URI. handle asks the handlers again, so canHandle runs at
     * least twice per URI.
     */
    override fun canHandle(uri: URI): Boolean = handlers.any { it.canHandle(uri) }

    override suspend fun handle(uri: URI) {
        val handler = handlers.firstOrNull { it.canHandle(uri) }
        if (handler == null) {
            // A URI that no handler takes is logged and dropped. It is never thrown.
            Logger.warn("No handler for $uri")
            return
        }
        handler.handle(uri)
    }
}
