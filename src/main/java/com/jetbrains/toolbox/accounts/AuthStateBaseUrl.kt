/*
 * Maps an optional OAuth2 client to its base URL, or null when there is no client.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client

internal object AuthStateBaseUrl : Function1<OAuth2Client?, String?> {
    override fun invoke(client: OAuth2Client?) = client?.baseUrl
}
