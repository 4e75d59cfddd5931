package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Waits until an enterprise account is active and returns it.
 */
suspend fun ToolboxEnterpriseAccountProvider.enterpriseAccount(): ToolboxEnterpriseAccount =
    activeAccount.filterNotNull().first()

/**
 * The account's token, refreshed when due.
 */
@Throws(LoginRequiredException::class)
suspend fun ToolboxEnterpriseAccountProvider.token(account: ToolboxEnterpriseAccount): SecureAccountToken =
    getToken(account.id) ?: throw LoginRequiredException("No token for enterprise account ${account.id}")

/**
 * The Authorization header value for requests to the enterprise server on behalf of [account].
 */
suspend fun enterpriseToken(provider: ToolboxEnterpriseAccountProvider, account: ToolboxEnterpriseAccount): String? =
    provider.getToken(account.id)?.authorizationHeader
