/*
 * Settings decoded with kotlinx.serialization: snake_case keys map to camelCase fields, and any
 * missing key falls back to null or an empty string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJModel(
    val xmx: String? = null,
    @SerialName("default_xmx") val defaultXmx: String = "",
    @SerialName("data_location") val dataLocation: String = ""
)
