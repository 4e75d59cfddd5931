/*
 * Serializable container of installation history entries, defaulting to an empty list when the
 * field is absent.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistory(
    val history: List<InstallationHistoryEntry> = mutableListOf()
)
