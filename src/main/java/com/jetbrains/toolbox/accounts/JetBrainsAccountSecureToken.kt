package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import java.util.Base64
import kotlinx.serialization.Serializable

/**
 * The personal account's token as kept in the keychain; its OpenID Connect [idToken] carries the
 * account's identity.
 */
@Serializable
class JetBrainsAccountSecureToken(override val token: OAuth2Token) : SecureAccountToken {
    val idToken: String? get() = token.idToken

    /**
     * The token after a refresh; a reply without a new refresh or id token keeps the old one.
     */
    fun updateFrom(newToken: OAuth2Token): JetBrainsAccountSecureToken = JetBrainsAccountSecureToken(
        newToken.copy(
            refreshToken = newToken.refreshToken.ifBlank { token.refreshToken },
            idToken = newToken.idToken ?: token.idToken
        )
    )

    /**
     * Reads the claims of the id token, the base64url-encoded middle part of the JWT; the
     * signature is not checked.
     */
    internal fun parseOIDCToken(): JetBrainsAccountOIDCToken {
        // A "header.payload.signature" token gives the payload at index 1; a token with no dot
        // fails here with this message. JWT payloads are unpadded base64url, which
        // Base64.getUrlDecoder accepts.
        val payload = idToken?.split('.')?.getOrNull(1) ?: error("The token has no OpenID Connect id token")
        return jsonx.decodeFromString(
            JetBrainsAccountOIDCToken.serializer(),
            String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)
        )
    }
}
