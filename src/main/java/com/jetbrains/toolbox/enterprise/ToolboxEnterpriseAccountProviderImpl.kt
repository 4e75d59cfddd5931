/*
 * Supplies Toolbox Enterprise accounts on top of the generic OAuth account provider, which keeps
 * the stored accounts, the tokens and the login state. The active account is worked out again from
 * the machine config and the stored account list each time either of them changes. Three login
 * paths exist: a token that the machine config overrides, which is reapplied each time the config
 * changes; a debug token on snapshot builds; and the interactive login through initiateLogin. Once
 * a token arrives, handle fetches the user details from the server, stamps the refresh times,
 * stores the account and ends the pending login. While the config overrides the token, getToken
 * returns that token in place of any stored one.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.jsonxPrettyPrinted
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.util.concurrent.TimeUnit

import kotlin.text.Charsets

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject

import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

import org.tinylog.kotlin.Logger

class ToolboxEnterpriseAccountProviderImpl(
    downloadManager: DownloadManager,
    keychain: Keychain,
    osIntegrationManager: OSIntegrationManager,
    notifications: Notifications,
    private val timeProvider: TimeProvider,
    val enterpriseConfigManager: EnterpriseConfigManager,
    statisticsManager: StatisticsManager,
    clientProvider: ClientProvider,
) : AccountProviderImpl<ToolboxEnterpriseAccount, OAuthSecureToken>(
    "Enterprise",
    "Toolbox Enterprise",
    "enterprise/auth",
    OAuthSecureToken.serializer(),
    keychain,
    downloadManager,
    osIntegrationManager,
    notifications,
    statisticsManager,
    FusEnums.Account.TBE,
    timeProvider,
    clientProvider,
), ToolboxEnterpriseAccountProvider {
    /**
     * The flow starts eagerly in the provider's own coroutine scope and holds null until the
     * combined flows first emit.
     */
    override val activeAccount: StateFlow<ToolboxEnterpriseAccount?> =
        enterpriseConfigManager.solidConfig.combine(accounts, ActiveAccountSelector()::invoke)
            .stateIn(this, SharingStarted.Eagerly, null)

    init {
        suspend fun doLoginSequence(
            token: OAuth2Token,
            authConfig: AuthConfiguration
        ) {
            // The session is added to the coroutine context, and requestUserDetails reads
            // DownloadSession from there with !!, so handle fails if it runs outside this block.
            withContext(downloadManager.createSession()) {
                DoLoginSequence(this@ToolboxEnterpriseAccountProviderImpl, authConfig, token)()
            }
        }

        suspend fun detectAndApplyOverriddenToken(
            config: TbeMachineConfig?
        ) {
            // Returns quietly when no config is loaded or the config has no overridden
            // authorization.
            val overriddenToken = config?.getOverriddenToken() ?: return

            Logger.info("Logging in to Toolbox Enterprise via overridden token...")

            doLoginSequence(
                token = overriddenToken,
                authConfig = createAuthConfiguration(config)
            )
        }

        // Snapshot builds can log in with a token fetched from a debug TBE server
        if (Build.isSNAPSHOT) {
            // Runs only when the environment variable is set, and its value is used as the base
            // host URL.
            System.getenv("TBE_DEBUG_AUTH")?.let { host ->
                Logger.error("Querying TBE access token via $host/auth/realms/toolbox/protocol/openid-connect/token...")

                val client = OkHttpClient.Builder().build()
                val res = client.newCall(
                    Request.Builder()
                        .url(host.toHttpUrl()
                            .newBuilder("/auth/realms/toolbox/protocol/openid-connect/token")!!
                            .build()
                        )
                        .post(
                            FormBody.Builder()
                                .add("client_id", "tbe-server")
                                .add("username", "toolbox.admin")
                                .add("password", "<password>")
                                .add("grant_type", "password")
                                .build(),
                        )
                        .build()
                ).execute()

                // require throws IllegalArgumentException, which aborts the init block and so the
                // construction of the provider.
                require(res.isSuccessful) {
                    "Request to $host must be successful with TBE_DEBUG_AUTH, but was: $res"
                }

                // A missing body becomes an empty string, which the JSON parser on the next line
                // rejects.
                val resp = String(res.body?.bytes() ?: ByteArray(0), Charsets.UTF_8)

                val response = jsonx.parseToJsonElement(resp).jsonObject
                Logger.debug("Got debug tokens for TBE: ${response.keys}")


                val devToken = OAuth2Token(
                    accessToken = response["access_token"].asText(),
                    refreshToken = response["refresh_token"].asText(),
                    tokenType = "Bearer",
                    expiresIn = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)),
                    refreshExpiresIn = 1
                )

                // manual = true lets requestUserDetails build a placeholder account if the user
                // details request fails. The !! requires the machine config to be loaded already.
                val config = createAuthConfiguration(enterpriseConfigManager.solidConfig.value!!).copy(
                    manual = true
                )

                // Blocks the constructing thread until the login sequence ends.
                runBlocking {
                    doLoginSequence(devToken, config)
                }
            }
        }

        launch {
            // Each emitted config, including every later change, is checked again for an
            // overridden token.
            enterpriseConfigManager.solidConfig.collect {
                detectAndApplyOverriddenToken(it)
            }
        }
    }

    /**
     * Builds a token from the raw overridden authorization, with a fixed placeholder as the
     * refresh token and an empty token type; returns null when no override is set.
     */
    private fun TbeMachineConfig.getOverriddenToken() =
        overriddenAuthorization?.let {
            OAuth2Token(accessToken = it, refreshToken = "TBE overridden token, no refresh token", tokenType = "")
        }


    /**
     * While the config overrides the token, every id gets that same token, and the stored tokens
     * are not read.
     */
    override suspend fun getToken(id: String): OAuthSecureToken {
        val overriddenToken = enterpriseConfigManager.solidConfig.value?.getOverriddenToken()
        if (overriddenToken != null) {
            return OAuthSecureToken(overriddenToken)
        }
        return super.getToken(id)
    }

    /**
     * Refreshes by sending JSON to the server's refresh endpoint with no extra parameters and no
     * separate authorization; for a server URL S the target is S/api/login/refresh.
     */
    override fun createRefreshConfiguration(account: ToolboxEnterpriseAccount) = RefreshConfiguration(
        refreshUrl = "${account.tbeServerUrl}/api/login/refresh",
        parameters = mapOf(),
        authorization = null,
        contentType = RefreshConfiguration.ContentType.JSON
    )

    override fun updateToken(previousToken: OAuthSecureToken, newToken: OAuth2Token) =
        previousToken.updateFrom(newToken)

    /**
     * Returns an updated copy and leaves the given account unchanged.
     */
    override fun updateAccountTimestamp(
        account: ToolboxEnterpriseAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ) = account.copy(
        lastRefreshedAt = lastRefreshedAt,
        refreshExpiresIn = refreshExpiresIn
    )

    override suspend fun handle(
        token: OAuth2Token,
        authConfig: AuthConfiguration
    ) {
        val secureToken = OAuthSecureToken(token)
        // authState holds the server URL of the login in progress, and without it the token is
        // dropped.
        val tbeServerUrl = authState.value ?: return

        val parsedAccount = requestUserDetails(
            secureToken = secureToken,
            tbeServerUrl = tbeServerUrl,
            authConfig = authConfig
        )
        // lastRefreshedAt is in seconds, so it matches the refreshExpiresIn that the token
        // reports.
        val newAccount = parsedAccount.copy(
            lastRefreshedAt = timeProvider.nowInSeconds(),
            refreshExpiresIn = token.refreshExpiresIn
        )

        add(newAccount, secureToken, authConfig)

        // Runs only after the account is stored, so the pending login ends after the account
        // exists.
        cancelLogin()

        Logger.info("Successfully logged in to Toolbox Enterprise as ${newAccount.fullName} (${newAccount.email}/${newAccount.id})")
    }

    private suspend fun requestUserDetails(
        secureToken: OAuthSecureToken,
        tbeServerUrl: String,
        authConfig: AuthConfiguration,
    ): ToolboxEnterpriseAccount {
        val meUrl = "$tbeServerUrl/api/users/me"
        val session = coroutineScope {
            coroutineContext[DownloadSession]!!
        }

        // Sends the token's authorization header, and the bytes are read only on success.
        val (result, bytes) = session.getAsync(meUrl, 0L, null, secureToken.authorizationHeader)
        // The when is exhaustive over DownloadResult and serves only to choose the log message.
        val message = when (result) {
            is DownloadResult.Downloaded -> "User details are downloaded"
            DownloadResult.Cancelled -> "User details downloading is cancelled"
            is DownloadResult.Failed -> "User details downloading failed: ${result.error}"
            is DownloadResult.NotConnected -> "User details downloading failed because not connected: ${result.error}"
            DownloadResult.NotModified -> "User details are downloaded and not modified"
        }
        Logger.info(message)

        // On success the JSON body is parsed. On failure with a manual config a placeholder is
        // built whose id comes from the server URL, giving one such account per server. Otherwise
        // error throws IllegalStateException with the logged message.
        val parsedAccount = if (result.isSuccessful) {
            ToolboxEnterpriseAccount.fromUserDetails(String(bytes, Charsets.UTF_8), tbeServerUrl)
        } else if (authConfig.manual) {
            ToolboxEnterpriseAccount(
                id = "NoLoginId-$tbeServerUrl",
                fullName = i18n.tr("Unknown User"),
                tbeServerUrl = tbeServerUrl,
            )
        } else error(message)
        return parsedAccount
    }

    private fun createAuthConfiguration(config: TbeMachineConfig): AuthConfiguration {
        val tbeServerUrl = config.tbeServerUrl

        // manual is true only when the config overrides authorization, so only those logins accept
        // a failed user details request.
        return AuthConfiguration(
            authParams = mapOf("source" to "toolbox"),
            tokenParams = emptyMap(),
            authUrl = "$tbeServerUrl/api/login",
            tokenUrl = "$tbeServerUrl/api/login/token",
            manual = config.overriddenAuthorization != null,
            baseUrl = tbeServerUrl,
            codeChallengeParamName = "challenge",
            codeChallengeMethod = null,
            verifierParamName = "verifier",
            contentType = RefreshConfiguration.ContentType.JSON,
        )
    }

    /**
     * Derives the URLs from the machine config and hands them to the base class overload that
     * takes an AuthConfiguration.
     */
    override fun initiateLogin(config: TbeMachineConfig) {
        val authConfiguration = createAuthConfiguration(config)
        initiateLogin(authConfiguration)
    }

    /**
     * Returns null for any account that is not a Toolbox Enterprise account.
     */
    override fun tryCast(account: Account): ToolboxEnterpriseAccount? = account as? ToolboxEnterpriseAccount
}
