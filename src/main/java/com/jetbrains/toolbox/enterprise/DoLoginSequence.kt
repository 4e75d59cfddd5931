package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.datamodel.OAuth2Token

internal class DoLoginSequence(
    private val provider: ToolboxEnterpriseAccountProviderImpl,
    private val authConfig: AuthConfiguration,
    private val token: OAuth2Token,
) {
    suspend operator fun invoke() {
        // log out of the currently active account, if any, before logging in with the given token
        provider.activeAccount.value?.let { provider.logout(it.id) }
        // The order is login setup, then token handling, then refresh, so the token is applied
        // only after the login for this configuration has started.
        provider.initiateLogin(authConfig)
        provider.handle(token, authConfig)
        provider.refreshIfNeeded()
    }
}
