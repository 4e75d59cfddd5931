package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Custom names other installed tools already use.
 */
@Serializable
data class CustomNamesModel(
    @SerialName("taken_names")
    val takenNames: List<String> = emptyList()
)
