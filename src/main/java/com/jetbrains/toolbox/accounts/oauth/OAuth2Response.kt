package com.jetbrains.toolbox.accounts.oauth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The query of an OAuth2 callback, e.g. jetbrains://toolbox/jba/auth?code=..&state=..
 */
@Serializable
data class OAuth2Response(
    val state: String? = null,
    val code: String? = null,
    val error: String? = null,
    @SerialName("error_hint") val errorHint: String? = null,
    @SerialName("error_description") val errorDescription: String? = null,
    @SerialName("redirect_uri") val redirectUri: String? = null,
)
