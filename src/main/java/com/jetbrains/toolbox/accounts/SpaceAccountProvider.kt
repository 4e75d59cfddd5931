package com.jetbrains.toolbox.accounts

/**
 * Accounts of Space organizations.
 */
interface SpaceAccountProvider : AccountProvider<SpaceAccount, OAuthSecureToken> {
    /**
     * Begins logging in to the Space organization at [instanceUrl].
     */
    fun initiateLogin(instanceUrl: String)

    /**
     * Reads each account's organization name and logo again.
     */
    suspend fun updateOrganizationDetails()
}
