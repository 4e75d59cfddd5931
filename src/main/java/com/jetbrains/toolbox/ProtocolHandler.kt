package com.jetbrains.toolbox

import java.net.URI

/**
 * Handles `jetbrains://` URLs; the first handler that can handle a URL gets it.
 */
interface ProtocolHandler {
    /**
     * Asked of every handler before one is picked, so it should be cheap and free of side effects.
     */
    fun canHandle(uri: URI): Boolean
    suspend fun handle(uri: URI)
}
