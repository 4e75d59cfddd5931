package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A token endpoint's reply. [expiresIn] arrives in seconds from now and is turned into an absolute
 * epoch second by the code that asked for it; [refreshExpiresIn] stays a lifetime in seconds.
 */
@Serializable
data class OAuth2Token(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String = "",
    @SerialName("token_type") val tokenType: String = "Bearer",
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("refresh_expires_in") val refreshExpiresIn: Long? = null,
    @SerialName("id_token") val idToken: String? = null,
)
