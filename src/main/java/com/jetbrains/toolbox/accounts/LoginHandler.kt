/*
 * Completes a login by exchanging the OAuth2 response for a token and passing it, with the
 * client's configuration, to the provider. It returns whether this succeeded. Any failure cancels
 * the pending login and is logged, and a rejected authorization also shows the user a translated
 * error.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.i18n.i18n

import org.tinylog.kotlin.Logger

internal class LoginHandler(
    private val client: OAuth2Client,
    private val response: OAuth2Response,
    private val accountProvider: AccountProviderImpl<*, *>
) {
    suspend fun execute() = try {
        client.fetchFromCode(response).let { token ->
            accountProvider.handle(token, client.authConfiguration)
        }

        true
    } catch (ex: AuthorizationRejectionException) {
        accountProvider.cancelLogin()
        accountProvider.notifications.showErrorMessage(i18n.tr("The authorization request was rejected, see logs for more details"))
        Logger.warn(ex, "The authorization request to ${client.baseUrl ?: "an unknown host"} was rejected")
        false
    } catch (t: Throwable) {
        accountProvider.cancelLogin()
        Logger.error(t, "Failed to log in to ${client.baseUrl ?: "an unknown host"} due to an unhandled error")
        false
    }
}
