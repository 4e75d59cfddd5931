/*
 * Serializable shell-script settings; fields missing on decode default to enabled true and a null
 * location.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ShellScriptsSettings(
    val enabled: Boolean = true,
    val location: String? = null
)
