package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which account's token a feed or package download needs, e.g. {"source": "jetbrains_account",
 * "token_type": "id_token"}.
 */
@Serializable
data class Authenticator(
    val source: String,
    @SerialName("token_type") val tokenType: String
) {
    /**
     * Preset values. Because this is a data class, a parsed entry with the same two strings
     * compares equal to them.
     */
    companion object {
        val JBA = Authenticator("jetbrains_account", "id_token")
        val enterprise = Authenticator("enterprise", "access_token")
    }
}
