/*
 * Serializable pair of application and channel ids, mapped to snake_case keys, with an all-empty
 * constant for the unset case.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationIdAndChannel(
    @SerialName("application_id") val applicationId: String,
    @SerialName("channel_id") val channelId: String,
) {
    /**
     * True only when both ids are empty.
     */
    fun isEmpty(): Boolean = applicationId.isEmpty() && channelId.isEmpty()

    override fun toString(): String {
        return "$applicationId $channelId"
    }

    companion object {
        val Empty = ApplicationIdAndChannel("", "")
    }
}
