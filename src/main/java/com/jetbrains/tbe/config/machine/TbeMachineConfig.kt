package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate

/**
 * The organization's enterprise-config.json: its server, its name and logo, the certificates its
 * server is trusted by, and an optional token an admin set for every user.
 */
interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String
    /**
     * Null when the organization's config names no logo.
     */
    val companyLogoUrl: String?
    val httpsTrustStore: List<X509Certificate>
    val overriddenAuthorization: String?
}
