package com.jetbrains.toolbox.accounts.oauth.jba

/**
 * The personal account's OAuth2 endpoints, from its config file or built from a base URL.
 */
data class JBAAuthUrls(val authUrl: String, val tokenUrl: String) {
    /**
     * A base B gives B/oauth2/auth and B/oauth2/token. A trailing slash on B would be doubled.
     */
    constructor(baseUrl: String) : this("$baseUrl/oauth2/auth", "$baseUrl/oauth2/token")

    val redirectUri: String get() = "jetbrains://toolbox/jba/auth"
    val manualRedirectUri: String get() = "jetbrains://toolbox/jba/auth"
}
