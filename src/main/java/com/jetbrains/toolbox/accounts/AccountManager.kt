package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.ProtocolHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow

/**
 * Holds the account providers, keeps their accounts in accounts.json and routes their login
 * callbacks; [authEvent] merges the providers' events.
 */
interface AccountManager : CoroutineScope, ProtocolHandler {
    val providers: List<AccountProvider<Account, SecureAccountToken>>
    val authEvent: SharedFlow<AuthEvent>
}

/**
 * Each of these throws NoSuchElementException when no provider of its type is listed; with
 * several, the first listed wins.
 */
val AccountManager.jba: JetBrainsAccountProvider
    get() = providers.filterIsInstance<JetBrainsAccountProvider>().first()

val AccountManager.space: SpaceAccountProvider
    get() = providers.filterIsInstance<SpaceAccountProvider>().first()

val AccountManager.enterprise: ToolboxEnterpriseAccountProvider
    get() = providers.filterIsInstance<ToolboxEnterpriseAccountProvider>().first()
