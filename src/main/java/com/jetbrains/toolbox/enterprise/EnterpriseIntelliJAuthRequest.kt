package com.jetbrains.toolbox.enterprise

/**
 * An IDE's request for the enterprise token from the command line: the IDE's own token
 * (--enterprise-auth-token), the URL to post the answer to and the token that answer carries.
 */
data class EnterpriseIntelliJAuthRequest(
    val authTokenPairFile: String,
    val callbackUrl: String,
    val callbackToken: String,
)
