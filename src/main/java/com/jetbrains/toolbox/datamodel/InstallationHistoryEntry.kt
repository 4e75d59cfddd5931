/*
 * Serializable record that pairs a history action with a feed item and a private timestamp string.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class InstallationHistoryEntry(
    val action: HistoryAction,
    val item: RemoteFeedItem,
    private val timestamp: String,
)
