/*
 * Per-project settings read and written through kotlinx.serialization.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to the defaults, and the open field is stored under the default_open_item
 * key.
 */
@Serializable
data class ProjectSettings(
    val favorite: Boolean = false,
    val hidden: String = "",
    @SerialName("default_open_item")
    val open: ApplicationIdAndChannel? = null
)
