package com.jetbrains.toolbox.accounts

/**
 * How to log in to one OAuth2 server: the authorize and token endpoints with their extra
 * parameters, the redirect URL, the server's base URL, and the PKCE parameter names it expects.
 * With [manual] the login URL is handed to the caller instead of opened in the browser.
 */
data class AuthConfiguration(
    val authParams: Map<String, String> = emptyMap(),
    val tokenParams: Map<String, String> = emptyMap(),
    val authUrl: String,
    val tokenUrl: String,
    val redirectUrl: String? = null,
    val baseUrl: String? = null,
    val authHeader: String? = null,
    val manual: Boolean = false,
    val codeChallengeParamName: String = "code_challenge",
    val codeChallengeMethod: String? = "S256",
    val verifierParamName: String = "code_verifier",
    val contentType: RefreshConfiguration.ContentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED,
)
