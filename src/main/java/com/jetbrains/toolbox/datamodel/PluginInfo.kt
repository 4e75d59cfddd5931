/*
 * Serializable plugin identity: a required id and a nullable name, both private.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class PluginInfo(
    private val pluginId: String,
    private val pluginName: String?
)
