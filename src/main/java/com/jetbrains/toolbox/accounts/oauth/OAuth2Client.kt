package com.jetbrains.toolbox.accounts.oauth

import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.LoginHandler
import com.jetbrains.toolbox.datamodel.OAuth2Token

/**
 * One login attempt against an OAuth2 server: [authUrl] is the URL to open in the browser.
 */
interface OAuth2Client {
    /**
     * LoginHandler is given this client, so during handleInSession it can read this configuration
     * and [baseUrl] and call fetchFromCode.
     */
    val authConfiguration: AuthConfiguration
    val baseUrl: String?
    val authUrl: String

    /**
     * Exchanges the code of the server's callback for a token.
     */
    suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token

    /**
     * Completes the login with the callback's response; false when it failed.
     */
    suspend fun handleInSession(response: OAuth2Response, provider: AccountProviderImpl<*, *>): Boolean =
        LoginHandler(this, response, provider).execute()
}
