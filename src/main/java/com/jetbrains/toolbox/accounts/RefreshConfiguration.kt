package com.jetbrains.toolbox.accounts

/**
 * Where and how an account's token is refreshed: [parameters] are sent with the refresh token,
 * as a form (with the optional [authorization] header) or as a JSON object.
 */
data class RefreshConfiguration(
    val refreshUrl: String,
    val parameters: Map<String, String>,
    val authorization: String?,
    val contentType: ContentType,
) {
    /**
     * Chooses how the refresh request's body is encoded, either as a form or as JSON.
     */
    enum class ContentType {
        FORM_URL_ENCODED,
        JSON
    }
}
