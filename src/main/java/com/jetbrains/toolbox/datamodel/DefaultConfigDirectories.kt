/*
 * Holds four directory paths that are serialized under dotted property keys rather than the Kotlin
 * field names.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so input with missing keys still decodes.
 */
@Serializable
data class DefaultConfigDirectories(

    @SerialName("idea.system.path")
    val system: String = "",

    @SerialName("idea.config.path")
    val config: String = "",

    @SerialName("idea.log.path")
    val logs: String = "",

    @SerialName("idea.plugins.path")
    val plugins: String = ""
)
