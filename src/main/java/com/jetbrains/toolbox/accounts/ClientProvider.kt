/*
 * Builds an OAuth2 client for a configuration, drawing a fresh state and a fresh code challenge
 * from the security code provider for each client.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.client.OAuth2ClientImpl
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider

class ClientProvider(
    private val timeProvider: TimeProvider,
    private val securityCodeProvider: SecurityCodeProvider
) {
    fun createClient(authConfiguration: AuthConfiguration): OAuth2Client {
        // newState() is called only for its effect; the value used is then read back from the
        // state property.
        val state = securityCodeProvider.newState().let { securityCodeProvider.state }
        val codeChallenge = securityCodeProvider.newCodeChallenge()
        return OAuth2ClientImpl(
            state,
            securityCodeProvider.codeVerifier,
            codeChallenge,
            timeProvider,
            authConfiguration
        )
    }
}
