/*
 * Serializable settings with one flag, enabled, which defaults to true when omitted.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AdditionalStepSettings(val enabled: Boolean = true)
