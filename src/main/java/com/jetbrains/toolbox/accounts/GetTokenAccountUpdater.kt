/*
 * Account update function that ignores its input and stamps the captured account with the
 * provider's current time in seconds and 0L.
 */
package com.jetbrains.toolbox.accounts

internal class GetTokenAccountUpdater(private val accountProvider: AccountProviderImpl<*, *>, private val account: Account) :
    Function1<Account?, Account?> {
    override fun invoke(currentAccount: Account?) = accountProvider.updateAccountTimestamp(
        account,
        accountProvider.timeProvider.nowInSeconds(),
        0L
    )
}
