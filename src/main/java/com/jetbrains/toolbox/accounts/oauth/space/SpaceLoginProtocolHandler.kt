/*
 * Matches only links whose host is toolbox and whose path is exactly /space/login. It reads the
 * url query parameter and asks the service manager to connect the space service with that instance
 * URL.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.ProtocolHandler
import com.jetbrains.toolbox.datamodel.SpaceServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.parseQuery
import java.net.URI

/**
 * Connects the Space organization a link names, e.g.
 * jetbrains://toolbox/space/login?url=https://company.jetbrains.space
 */
class SpaceLoginProtocolHandler(private val serviceManager: ServiceManager) : ProtocolHandler {
    override fun canHandle(uri: URI): Boolean = uri.host == "toolbox" && uri.path == "/space/login"

    override suspend fun handle(uri: URI) {
        // A link without a url parameter is ignored.
        val instanceUrl = uri.parseQuery()["url"] ?: return
        serviceManager.connect("space", SpaceServiceConfig(instanceUrl))
    }
}
