/*
 * Serializable plugin record; the url is private, so it is serialized but hidden from code outside
 * the class.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseInstalledPlugin(
    private val url: String,
    val pluginId: String,
    val unpackedPluginFolderName: String,
)
