/*
 * Serializable statistics opt-in flag, stored under key "allow", off by default.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatisticsSettings(
    @SerialName("allow") var enabled: Boolean = false
)
