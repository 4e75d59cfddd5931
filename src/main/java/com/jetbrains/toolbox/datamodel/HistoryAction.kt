/*
 * Lists the kinds of history entries, each serialized under its lowercase SerialName instead of
 * the constant name.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class HistoryAction {
    @SerialName("install")
    Install,
    @SerialName("update")
    Update,
    @SerialName("rollback")
    Rollback,
    @SerialName("downgrade")
    Downgrade;
}
