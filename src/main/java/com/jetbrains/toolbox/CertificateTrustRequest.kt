package com.jetbrains.toolbox

/**
 * A server certificate the user is asked to trust; [id] is its alias in the keystore.
 */
data class CertificateTrustRequest(
    val id: String,
    val subject: String,
    val issuer: String,
    val validFrom: String,
    val validTo: String,
    val sha256fingerprint: String,
)
