package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "update" section of the settings: how the app updates itself.
 */
@Serializable
data class UpdateSettings(
    val filter: UpdateFilter = UpdateFilter(),
    @SerialName("install_automatically")
    val installAutomatically: Boolean = true
)
