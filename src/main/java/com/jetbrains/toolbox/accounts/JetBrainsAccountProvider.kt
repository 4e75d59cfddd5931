package com.jetbrains.toolbox.accounts

import kotlinx.coroutines.flow.StateFlow

/**
 * The personal account: several accounts may be known, one of them is active.
 */
interface JetBrainsAccountProvider : AccountProvider<JetBrainsAccount, JetBrainsAccountSecureToken> {
    /**
     * Null while no account is active; as a StateFlow, observers see each switch.
     */
    val activeAccount: StateFlow<JetBrainsAccount?>

    suspend fun switchAccount(accountId: String)

    /**
     * Logs in with a token an IDE handed over: base64 of the JSON of an OAuth2 response.
     */
    suspend fun tryHandleIDEToken(ideToken: String): Boolean

    /**
     * Starts a browser login, or with [manual] only returns the login URL; returns the URL.
     */
    fun initiateLogin(manual: Boolean = false): String
}
