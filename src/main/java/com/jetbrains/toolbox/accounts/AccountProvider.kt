package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface AccountProvider<A : Account, SAT : SecureAccountToken> : ProtocolHandler, CoroutineScope {
    /**
     * An identifier for this provider.
     */
    val id: String

    /**
     * A user-visible name for this provider.
     */
    val displayName: String

    /**
     * Built from id, e.g. id "hub" gives "Toolbox: hub".
     */
    fun providerName(): String = "Toolbox: $id"

    /**
     * The flow of authenticated accounts.
     */
    val accounts: StateFlow<List<A>>
    val authEvent: SharedFlow<AuthEvent>

    /**
     * Reads only the current snapshot of accounts; returns null when no account has that id.
     */
    fun getAccount(id: String) = accounts.value.firstOrNull { it.id == id }

    /**
     * May return null as well as throw; callers must handle both.
     */
    @Throws(LoginRequiredException::class, NetworkConnectivityException::class)
    suspend fun getToken(accountId: String): SAT?

    /**
     * Refreshes the access token for any accounts that need it.
     */
    suspend fun refreshIfNeeded()

    suspend fun logout(accountId: String)

    /**
     * Loads persisted state for this provider.
     */
    fun tryLoadAccounts(stateJson: List<Account>)

    /**
     * A view of the current state of authentication for this provider.
     */
    val authState: StateFlow<String?>

    /**
     * Cancels the login flow (in the case of an aborted browser handoff,
     * for instance)
     */
    fun cancelLogin()

    /**
     * Shortcut to launch a coroutine that will complete our current session.
     */
    fun launchWithSession(block: suspend CoroutineScope.() -> Unit): Job
}
