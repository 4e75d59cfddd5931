package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.OAuth2Token
import java.time.Instant

/**
 * A stored account token. [expiresAt] is the access token's expiry in epoch seconds, null when
 * unknown.
 */
interface SecureAccountToken {
    val token: OAuth2Token
    val accessToken: String get() = token.accessToken
    val refreshToken: String get() = token.refreshToken
    val tokenType: String get() = token.tokenType
    /**
     * This is read as an absolute epoch second, so the fetched token must already have been
     * converted. A raw lifetime such as 3600 would look long expired.
     */
    val expiresAt: Long? get() = token.expiresIn

    /**
     * The value of an Authorization header carrying this token, e.g. "Bearer abc".
     */
    val authorizationHeader: String
        get() = "$tokenType $accessToken"

    /**
     * True when the access token has expired or expires within the next five minutes; a token
     * without a known expiry never counts as expired.
     */
    fun isExpiredOrAlmostExpired(): Boolean =
        expiresAt?.let { it - Instant.now().epochSecond <= 5 * 60L } ?: false
}
