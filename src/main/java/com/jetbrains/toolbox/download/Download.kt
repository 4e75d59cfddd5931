/*
 * Resolves an Authenticator to an account token and turns a download item's auth setting into an
 * Authorization header value. getTokenOrThrow picks the token by source and tokenType. getToken
 * turns any failure into null. getAuthHeaderIfRequired uses getToken and calls errorResult when a
 * token is needed but none is found.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.errorResult

suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken = when (source) {
    "jetbrains_account" -> when (tokenType) {
        "id_token" -> {
            // A JetBrains account token comes from the active account, and throws when there is no
            // active account or no token for it.
            val account = accountManager.jba.activeAccount.value
                ?: throw RuntimeException("No active JetBrains account")
            accountManager.jba.getToken(account.id) ?: throw RuntimeException("No token for JetBrains account ${account.id}")
        }
        else -> error("Unsupported tokenType $tokenType")
    }
    "enterprise" -> when (tokenType) {
        "access_token" -> accountManager.enterprise.let { enterprise ->
            val account = enterprise.accounts.value.firstOrNull() ?: throw RuntimeException("No active account")
            // An enterprise token comes from the first listed account, so an empty account list
            // throws.
            enterprise.getToken(account.id) ?: throw RuntimeException("No token for enterprise account ${account.id}")
        }
        else -> error("Unsupported tokenType $tokenType")
    }
    else -> throw RuntimeException("Unexpected Authenticator: $this")
}

// Returns null instead of throwing when no token can be obtained.
suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? = runCatching {
    getTokenOrThrow(accountManager)
}.getOrNull()

suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? {
    // Items whose auth is not an Authenticator, including null, need no header and return null.
    return when (val auth = auth) {
        is Authenticator -> auth.getToken(accountManager)?.authorizationHeader
            ?: errorResult("Failed to get authentication token for request")
        else -> null
    }
}
