/*
 * Holds three flags for tool updates and localization, serialized under snake_case keys, with
 * defaults applied when a key is missing.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ToolsSettings(
    @SerialName("update_all_automatically")
    val updateAllAutomatically: Boolean = false,
    @SerialName("restart_dock_when_updated")
    val restartDockWhenUpdated: Boolean = true,
    @SerialName("localize_tools")
    val localizeTools: Boolean = false
)
