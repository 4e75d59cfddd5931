package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.OSIntegrationManager

/**
 * What a service needs to connect.
 */
sealed interface ServiceConfig

/**
 * A Space organization at [instanceUrl].
 */
data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig

/**
 * Datalore needs no settings; with [osIntegrationManager] its page is opened on connect.
 */
data class DataloreServiceConfig(val osIntegrationManager: OSIntegrationManager? = null) : ServiceConfig
