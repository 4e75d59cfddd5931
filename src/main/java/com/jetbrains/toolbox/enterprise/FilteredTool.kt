/*
 * Holds an app type and build string as one serializable record.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding requires both.
 */
@Serializable
data class FilteredTool (
    val appType : String,
    val build: String
)
