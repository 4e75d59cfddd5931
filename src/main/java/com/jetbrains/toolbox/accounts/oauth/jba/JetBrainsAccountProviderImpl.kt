/*
 * Connects a JetBrains Account OAuth2 login to the shared account machinery of
 * AccountProviderImpl. It builds the authorization and refresh requests from endpoints that are
 * fetched at run time. It turns returned tokens into JetBrainsAccount records by reading claims
 * from the OIDC id token, and it records the active account in settings. Each time an account
 * becomes active, its account uid and id token are pushed to IntellijPreferenceManager. Logging
 * out the active account resets those settings and clears the preferences again. activeAccount is
 * derived from settings and the account list, so it is never assigned directly.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RefreshingValue.Companion.refreshing
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.Account
import com.jetbrains.toolbox.accounts.AccountProviderImpl
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager

import java.util.Base64

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

/**
 * jbaConfig defaults to a config built from the progress, settings and download managers. The base
 * class receives fixed identity strings along with the same collaborators.
 */
class JetBrainsAccountProviderImpl(
    private val settingsManager: SettingsManager,
    internal val intellijPreferenceManager: IntellijPreferenceManager,
    notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    clientProvider: ClientProvider,
    keychain: Keychain,
    downloadManager: DownloadManager,
    osIntegrationManager: OSIntegrationManager,
    progressManager: ProgressManager,
    private val timeProvider: TimeProvider,
    private val jbaConfig: JetBrainsAccountConfig = JetBrainsAccountConfig(
        progressManager,
        settingsManager,
        downloadManager
    ),
) : AccountProviderImpl<JetBrainsAccount, JetBrainsAccountSecureToken>(
    id = "JetBrains Account",
    displayName = "JetBrains Account",
    urlPrefix = "jba",
    tokenSerializer = JetBrainsAccountSecureToken.serializer(),
    keychain = keychain,
    downloadManager = downloadManager,
    osIntegrationManager = osIntegrationManager,
    notifications = notifications,
    statisticsManager = statisticsManager,
    fusAccount = FusEnums.Account.JBA,
    timeProvider = timeProvider,
    clientProvider = clientProvider,
), JetBrainsAccountProvider {

    /**
     * Holds jbaConfig.fallbackUrls until refreshing supplies the result of fetchOAuthUrls. Every
     * token, auth and redirect URL below is read from this value at the moment of the call.
     */
    private val urls by refreshing(jbaConfig.fallbackUrls) {
        jbaConfig.fetchOAuthUrls()
    }

    /**
     * Recomputed whenever settings or the account list emits. It is null while settings.jba.active
     * names no stored account, for example after logout resets the settings. It starts eagerly in
     * this scope with null as its first value.
     */
    override val activeAccount: StateFlow<JetBrainsAccount?> = settingsManager.settings.combine(
        accounts,
    ) { settings, accountList ->
        accountList.firstOrNull { it.id == settings.jba.active }
    }.stateIn(this, SharingStarted.Eagerly, null)

    override fun createRefreshConfiguration(account: JetBrainsAccount): RefreshConfiguration {
        return RefreshConfiguration(
            refreshUrl = urls.tokenUrl,
            parameters = mapOf(
                "grant_type" to "refresh_token",
                "redirect_uri" to sequenceOf("jetbrains://", "toolbox", "/jba", "/auth").joinToString(""),
                "client_id" to jbaConfig.getOAuthClientId()
            ),
            null,
            contentType = RefreshConfiguration.ContentType.FORM_URL_ENCODED
        )
    }

    override fun updateToken(
        previousToken: JetBrainsAccountSecureToken,
        newToken: OAuth2Token
    ): JetBrainsAccountSecureToken {
        return previousToken.updateFrom(newToken)
    }

    override fun updateAccountTimestamp(
        account: JetBrainsAccount,
        lastRefreshedAt: Long,
        refreshExpiresIn: Long?
    ): JetBrainsAccount {
        // Only the two refresh fields change; every other account field is copied unchanged.
        return account.copy(lastRefreshedAt = lastRefreshedAt, refreshExpiresIn = refreshExpiresIn)
    }

    override suspend fun updateAccountFromToken(
        account: JetBrainsAccount,
        token: JetBrainsAccountSecureToken
    ): JetBrainsAccount {
        // Each claim missing from the refreshed id token keeps the stored value, so a token
        // without an email leaves account.email as it was. As in handle, the full name is written
        // to firstName.
        val oidcToken = token.parseOIDCToken()
        val fullName = oidcToken.fullName ?: account.firstName
        val email = oidcToken.email ?: account.email
        val linkedEmails = oidcToken.linkedEmails ?: account.linkedEmails

        return account.copy(
            firstName = fullName,
            email = email,
            linkedEmails = linkedEmails,
        )
    }

    override suspend fun handle(
        token: OAuth2Token,
        authConfig: AuthConfiguration
    ) {
        // The id falls back to sub when accountId is absent, and the email also falls back to sub.
        // The name defaults to an empty string and linked emails to an empty list, while lastName
        // and userpicUrl are always left empty.
        val secureToken = JetBrainsAccountSecureToken(token)
        val oidcToken = secureToken.parseOIDCToken()
        val id = oidcToken.accountId ?: oidcToken.sub
        val email = oidcToken.email ?: oidcToken.sub
        val fullName = oidcToken.fullName ?: ""
        val jbaLogin = oidcToken.jbaLogin
        val linkedEmails = oidcToken.linkedEmails ?: emptyList()
        val jbAccount = JetBrainsAccount(
            id = id, firstName = fullName, lastName = "",
            userpicUrl = "", jbaLogin = jbaLogin, email = email, linkedEmails = linkedEmails,
            lastRefreshedAt = timeProvider.nowInSeconds(), refreshExpiresIn = token.refreshExpiresIn
        )
        // The account and its token are stored before activation, so the account list already
        // holds the id when settings start pointing at it. cancelLogin runs last to end the
        // pending login flow.
        add(jbAccount, secureToken, authConfig)
        setActiveAccount(jbAccount.id, secureToken)
        cancelLogin()
    }

    override suspend fun switchAccount(accountId: String) {
        // An unknown id returns silently. If fetching the token fails, the error is only logged
        // and the active account stays unchanged.
        getAccount(accountId)
            ?: return
        try {
            val token = getToken(accountId, true)
            setActiveAccount(accountId, token)
        } catch (t: Throwable) {
            Logger.warn("Unable to switch account: ${t.message}")
        }
    }

    override suspend fun tryHandleIDEToken(ideToken: String): Boolean {
        // ideToken must be Base64 of an OAuth2Response JSON. A decode or parse failure shows an
        // error, cancels the login and returns false.
        val response = try {
            jsonx.decodeFromString(
                OAuth2Response.serializer(),
                String(Base64.getDecoder().decode(ideToken), Charsets.UTF_8)
            )
        } catch (e: Exception) {
            Logger.error("Malformed IDE authorization token", e)
            notifications.showErrorMessage(i18n.tr("Malformed IDE authorization token"))
            cancelLogin()
            return false
        }
        // The base handle overload reports success as a Boolean, and only true records the FUS
        // token-login counter. Any throwable from it becomes false without logging.
        return try {
            handle(response).also {
                if (it) {
                    statisticsManager.logger.log(
                        Fus.Counters.Account.login,
                        FusEnums.Account.JBA,
                        FusEnums.LoginMethod.TOKEN
                    )
                }
            }
        } catch (t: Throwable) {
            false
        }
    }

    override fun initiateLogin(manual: Boolean): String {
        // The manual flag selects manualRedirectUri. The scopes are joined with a pre-encoded
        // space, giving "offline_access%20openid%20r_assets%20r_ide_auth". baseUrl reuses the auth
        // URL.
        val redirectUri = if (manual) urls.manualRedirectUri else urls.redirectUri
        return initiateLogin(
            AuthConfiguration(
                authParams = mapOf(
                    "client_id" to jbaConfig.getOAuthClientId(),
                    "response_type" to "code",
                    "scope" to sequenceOf("offline_access", "openid", "r_assets", "r_ide_auth").toList()
                        .joinToString("%20")
                ),
                tokenParams = mapOf(
                    "grant_type" to "authorization_code",
                    "client_id" to jbaConfig.getOAuthClientId()
                ),
                authUrl = urls.authUrl,
                redirectUrl = redirectUri,
                tokenUrl = urls.tokenUrl,
                manual = manual,
                baseUrl = urls.authUrl
            )
        )
    }

    override suspend fun logout(id: String) {
        // The base logout runs first (the account stays for a later login); if it was the active
        // account, no account is then active, and the IntelliJ user id and JWT are cleared inside a session.
        val wasActive = settingsManager.settings.value.jba.active == id
        super<AccountProviderImpl>.logout(id)
        if (!wasActive) return
        settingsManager.settings.update { it.copy(jba = JetBrainsAccountSettings()) }
        withSession {
            intellijPreferenceManager.setIntelliJUserId(null, null)
        }
    }

    /**
     * Replaces the whole jba settings with a fresh value holding only accountId. It then passes
     * the token's accountUid and raw id token to the IntelliJ preferences; unlike in logout, this
     * call is not wrapped in withSession.
     */
    private fun setActiveAccount(accountId: String, token: JetBrainsAccountSecureToken) {
        settingsManager.settings.update { prevValue ->
            prevValue.copy(jba = JetBrainsAccountSettings(accountId))
        }
        intellijPreferenceManager.setIntelliJUserId(
            userId = token.parseOIDCToken().accountUid,
            jwtToken = token.idToken
        )
    }

    override fun tryCast(account: Account): JetBrainsAccount? {
        // Returns null for any account that is not a JetBrainsAccount.
        return account as? JetBrainsAccount
    }
}
