/*
 * Connects the shared account machinery to Space instances over OAuth. initiateLogin builds
 * authorization and token endpoints from a chosen instance URL. handle, given a token, fetches
 * profile and organization details and registers a SpaceAccount. The refresh overrides describe
 * the token endpoint request and fold new tokens and timestamps into stored values. One Basic
 * credential header, appAuth, is sent both at login and on refresh. updateOrganizationDetails
 * re-reads every stored account's organization name and logo in parallel and writes back only
 * those that changed.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.util.Base64
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

/**
 * Implements the management of accounts of JB Space.
 * Also handles a OAuth specific callback invocation.
 */
@Suppress("TooGenericExceptionCaught")
class SpaceAccountProviderImpl(
    clientProvider: ClientProvider,
    keychain: Keychain,
    val downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    statisticsManager: StatisticsManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    private val spaceDetailsProvider: SpaceDetailsProvider,
) : AccountProviderImpl<SpaceAccount, OAuthSecureToken>(
    id = "Space",
    displayName = "JetBrains Space",
    urlPrefix = "space",
    OAuthSecureToken.serializer(),
    keychain, downloadManager,
    osIntegrationManager, notifications, statisticsManager,
    FusEnums.Account.Space, timeProvider, clientProvider
), SpaceAccountProvider {

    private val encoder = Base64.getEncoder()
    /**
     * HTTP Basic value: the client id and secret are joined by a colon, Base64-encoded and
     * prefixed with "Basic ". It is computed once per instance and reused for login and refresh.
     */
    private val appAuth = "Basic ${encoder.encodeToString("<space-client-id>:<space-client-secret>".toByteArray())}"

    override fun createRefreshConfiguration(account: SpaceAccount): RefreshConfiguration {
        // The URL is built from the account's own instanceUrl, so each account refreshes against
        // the instance it logged into, posting form-encoded data with the app's Basic header.
        return RefreshConfiguration(
            refreshUrl = "${account.instanceUrl}/oauth/token",
            parameters = mapOf(
                "grant_type" to "refresh_token",
                "client_id" to "<space-client-id>"
            ),
            authorization = appAuth,
            contentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(
        previousToken: OAuthSecureToken,
        newToken: OAuth2Token,
    ): OAuthSecureToken {
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(
        account: SpaceAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?,
    ): SpaceAccount {
        // Only the two refresh-tracking fields change; profile and organization fields carry over
        // unchanged through copy.
        return account.copy(
            lastRefreshedAt = lastRefreshedAt,
            refreshExpiresIn = refreshExpiresIn,
        )
    }

    override suspend fun updateAccountFromToken(
        account: SpaceAccount,
        token: OAuthSecureToken,
    ): SpaceAccount {
        // Any failure fetching the profile is logged and the account is returned as it was, so a
        // profile lookup error never propagates to the caller.
        return try {
            val profileDetails = spaceDetailsProvider.provideProfileDetails(token, account.instanceUrl)
            account.copy(
                firstName = profileDetails.name.firstName,
                lastName = profileDetails.name.lastName,
                username = profileDetails.username,
            )
        } catch (exception: Exception) {
            Logger.warn(exception, "Couldn't update Space account ${account.id} info")
            account
        }
    }

    override suspend fun handle(token: OAuth2Token, authConfig: AuthConfiguration) {
        val secureToken = OAuthSecureToken(token = token)
        // The instance URL comes from the pending login state; if none is pending, the token is
        // dropped and no account is created.
        val instanceUrl = authState.value ?: return

        // Neither lookup is guarded, so an exception here leaves handle before add and cancelLogin
        // run.
        val profileDetails = spaceDetailsProvider.provideProfileDetails(secureToken, instanceUrl)
        val organizationDetails = spaceDetailsProvider.provideOrganizationDetails(secureToken, instanceUrl)
        // lastRefreshedAt is stamped with the current time in seconds and refreshExpiresIn is
        // copied from the token, so refresh timing starts from this login.
        val account = SpaceAccount(
            profileDetails.name.firstName,
            profileDetails.name.lastName,
            profileDetails.username,
            organizationDetails.name,
            organizationDetails.logoUrl,
            instanceUrl = instanceUrl,
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn
        )
        add(account, secureToken, authConfig)

        // Clears the pending login only after the account has been stored.
        cancelLogin()
    }

    override fun initiateLogin(instanceUrl: String) {
        // The scope joins the two scope strings with %20, giving
        // Profile:ViewProfile%20Project:ViewProject,VcsRead as a single parameter value.
        val authParams = mapOf(
            "client_id" to "<space-client-id>",
            "response_type" to "code",
            "scope" to sequenceOf("Profile:ViewProfile", "Project:ViewProject,VcsRead").toList().joinToString("%20"),
            "access_type" to "offline"
        )
        val tokenParams = mapOf(
            "grant_type" to "authorization_code",
            "client_id" to "<space-client-id>",
        )
        // Both the auth and token URLs are built from the chosen instanceUrl, while the redirect
        // is a fixed custom-scheme URL under the same space prefix as urlPrefix.
        val authConfiguration = AuthConfiguration(
            authParams = authParams,
            tokenParams = tokenParams,
            authUrl = "$instanceUrl/oauth/auth",
            redirectUrl = "jetbrains://toolbox/space/auth",
            tokenUrl = "$instanceUrl/oauth/token",
            manual = false,
            baseUrl = instanceUrl,
            authHeader = appAuth,
        )

        super.initiateLogin(authConfiguration)
    }

    override fun tryCast(account: Account): SpaceAccount? {
        return account as? SpaceAccount
    }

    override suspend fun updateOrganizationDetails() {
        coroutineScope {
            val session = downloadManager.createSession()
            // coroutineScope waits for every async child, so this returns only after all accounts
            // are processed; each child runs in the download session's context.
            accounts.value.map { account ->
                async(session) {
                    updateOrganizationIfRequired(account)
                }
            }
        }
    }

    private suspend fun updateOrganizationIfRequired(account: SpaceAccount) {
        val organizationUrl = account.instanceUrl
        Logger.info("Updating organization details for: $organizationUrl")
        // Throwable is caught per account, so one failing instance only logs a warning and does
        // not cancel its siblings in the enclosing coroutineScope.
        try {
            val spaceToken = getToken(account.id)
            val details = spaceDetailsProvider.provideOrganizationDetails(spaceToken, account.instanceUrl)
            val orgTokenDetails = OrganizationDetails(
                account.organizationName,
                account.organizationLogoUrl
            )
            // The account is written only when the fetched name or logo differ from the stored
            // pair by equals, which avoids updating accounts whose details are unchanged.
            if (details != orgTokenDetails) {
                updateAccount(account.id) {
                    account.copy(
                        organizationName = details.name,
                        organizationLogoUrl = details.logoUrl
                    )
                }
            }
        } catch (t: Throwable) {
            Logger.warn(t, "Could not update organization details for: $organizationUrl")
        }
    }
}
