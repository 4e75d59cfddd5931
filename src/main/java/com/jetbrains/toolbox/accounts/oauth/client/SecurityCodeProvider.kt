package com.jetbrains.toolbox.accounts.oauth.client

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Makes the random values of an OAuth2 login: the state, and the PKCE code verifier with its S256
 * challenge.
 */
class SecurityCodeProvider {
    private val random = SecureRandom()
    private val encoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * Empty until newState is called. Each call replaces the previous value.
     */
    var state: String = ""
        private set

    var codeVerifier: String = ""
        private set

    fun newState() {
        state = randomString()
    }

    /**
     * Makes a new verifier and returns its challenge, base64url(sha256(verifier)).
     */
    fun newCodeChallenge(): String {
        // Each call replaces the verifier, so only the challenge from the latest call matches it.
        codeVerifier = randomString()
        // The verifier is base64url text, so its ASCII bytes are what gets hashed. 32 random bytes
        // give a 43-character verifier.
        return encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))
    }

    private fun randomString(): String = ByteArray(32).also { random.nextBytes(it) }.let { encoder.encodeToString(it) }
}
