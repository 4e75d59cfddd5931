/*
 * Login and logout events that carry the provider and the account, plus the AuthConfiguration for
 * logins.
 */
package com.jetbrains.toolbox.accounts

sealed class AuthEvent(
    provider: AccountProvider<out Account, out SecureAccountToken>,
    val account: Account
) {
    /**
     * Unchecked cast that drops the wildcard type arguments, so listeners can call the provider
     * directly.
     */
    val provider = provider as AccountProvider<Account, SecureAccountToken>

    class LoggedIn(
        provider: AccountProvider<out Account, out SecureAccountToken>,
        account: Account,
        val config: AuthConfiguration
    ) : AuthEvent(provider, account)
    class LoggedOut(
        provider: AccountProvider<out Account, out SecureAccountToken>,
        account: Account
    ) : AuthEvent(provider, account)
}
