/*
 * Serializable wrapper for a private list of build strings that decoded input must supply.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ActiveApplicationSettings(
    private val builds: List<String>
)
