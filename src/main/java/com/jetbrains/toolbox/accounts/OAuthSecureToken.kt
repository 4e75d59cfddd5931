package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import kotlinx.serialization.Serializable

/**
 * An OAuth2 token as kept in the keychain, as JSON.
 */
@Serializable
class OAuthSecureToken(override val token: OAuth2Token) : SecureAccountToken {
    /**
     * The token after a refresh; a reply without a new refresh token keeps the old one.
     */
    fun updateFrom(newToken: OAuth2Token): OAuthSecureToken =
        OAuthSecureToken(newToken.copy(refreshToken = newToken.refreshToken.ifBlank { token.refreshToken }))
}
