/*
 * Keeps a provider's OAuth2 accounts: the account list lives in a state flow, and each account's
 * token is stored as JSON in the keychain under the account id and provider name. getToken returns
 * the stored token or refreshes it through a download session when it nears expiry, and
 * refreshIfNeeded does the same ahead of time for accounts flagged to expire. A login begins with
 * initiateLogin, which sets the current client; a later callback URI goes to handle(uri), which
 * passes the response to that client. Subclasses supply the refresh request, token merging,
 * timestamp updates and type casting.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.toOAuthResponse
import com.jetbrains.toolbox.util.getAndUpdateInPlace
import com.jetbrains.toolbox.util.mapState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger
import java.net.URI
import kotlin.coroutines.CoroutineContext
import kotlin.text.Charsets
import kotlin.time.Duration.Companion.minutes

/**
 * Provider base class that is its own coroutine scope; every launch here runs in the context
 * declared below.
 */
abstract class AccountProviderImpl<A : Account, SAT : SecureAccountToken>(
    override val id: String,
    override val displayName: String,
    private val urlPrefix: String,
    private val tokenSerializer: KSerializer<SAT>,
    private val keychain: Keychain,
    private val downloadManager: DownloadManager,
    private val osIntegrationManager: OSIntegrationManager,
    internal val notifications: Notifications,
    private val statisticsManager: StatisticsManager,
    private val fusAccount: FusEnums.Account,
    private val timeProvider: TimeProvider,
    private val clientProvider: ClientProvider
) : AccountProvider<A, SAT> {

    /**
     * The SupervisorJob keeps one failing launched coroutine from cancelling the scope or its
     * other children, and the IO dispatcher suits keychain and network calls.
     */
    final override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Serializes token reads and refreshes
     */
    private val refreshMutex = Mutex()

    /**
     * The client of the login in progress, or null when there is none; authState is derived from
     * it.
     */
    private val _authClient = MutableStateFlow<OAuth2Client?>(null)
    override val authState = _authClient.mapState(AuthStateBaseUrl)

    /**
     * Changed only through updateAccount, which replaces or adds the entry whose id matches.
     */
    private val _accounts = MutableStateFlow<List<A>>(listOf())
    override val accounts = _accounts.asStateFlow()

    /**
     * With no replay or buffer, emit suspends until current subscribers take the event, and an
     * event sent with no subscribers is lost, so emits are launched rather than awaited.
     */
    private val _authEvent = MutableSharedFlow<AuthEvent>()
    override val authEvent = _authEvent.asSharedFlow()

    protected abstract fun createRefreshConfiguration(account: A): RefreshConfiguration

    /**
     * Generate new [SAT] object that includes [oAuth2Token]
     */
    protected abstract fun updateToken(token: SAT, oAuth2Token: OAuth2Token): SAT

    /**
     * Update account with a new timestamp and refresh token expiration time (if provided)
     */
    protected abstract fun updateAccountTimestamp(
        account: A,
        time: Long,
        refreshExpiresIn: Long?
    ): A

    /**
     * By default the account is returned unchanged.
     */
    protected open suspend fun updateAccountFromToken(account: A, token: SAT) = account

    /**
     * Handles the OAuth2 token received for the given auth configuration
     */
    internal abstract suspend fun handle(
        response: OAuth2Token,
        authConfiguration: AuthConfiguration
    )

    /**
     * How long a started login keeps its client before initiateLogin's timer clears it.
     */
    private val LOGIN_ATTEMPT_TTL = 15.minutes

    /**
     * A missing entry and an unparsable one both become LoginRequiredException, so callers treat
     * either as a need to log in again.
     */
    private fun readTokenFromKeychain(accountId: String): SAT {
        val raw = keychain.fetchFromKeychain(
            accountId,
            providerName()
        ) ?: throw LoginRequiredException("No token stored for account $accountId or reading it was prohibited")
        return try {
            jsonx.decodeFromString(tokenSerializer, raw)
        } catch (ex: Exception) {
            throw LoginRequiredException("Couldn't parse token for account $accountId", ex)
        }
    }

    /**
     * Overwrites any token already stored under the same account id and provider name.
     */
    private fun storeTokenInKeychain(accountId: String, token: SAT) =
        keychain.writeToKeychain(
            accountId,
            jsonx.encodeToString(tokenSerializer, token),
            providerName()
        )

    private fun removeTokenFromKeychain(accountId: String) =
        keychain.resetInKeychain(accountId, providerName())

    /**
     * Posts the refresh request and returns the new token, with its expiry turned into an absolute
     * time in seconds.
     */
    private suspend fun fetchRefreshedToken(
        config: RefreshConfiguration,
        refreshToken: String
    ): OAuth2Token {
        // Taken before the request. A reply with expiresIn 3600 sent at 1000 gives an expiry of
        // 4600, so network delay can only make the token look older.
        val currentTime = timeProvider.nowInSeconds()

        // The download session is taken from the caller's coroutine context
        val downloadSession = coroutineScope { coroutineContext[DownloadSession]!! }

        // Added last, so it replaces any refresh_token entry already in the configured parameters.
        val request = config.parameters +
                mapOf("refresh_token" to refreshToken)

        // Form posts carry the parameters as the query along with the configured authorization;
        // JSON posts send them as a body of string values.
        val (downloadResult, data) = try {
            when (config.contentType) {
                RefreshConfiguration.ContentType.FORM_URL_ENCODED ->
                    downloadSession.post(
                        url = config.refreshUrl,
                        query = request,
                        authorization = config.authorization
                    )

                RefreshConfiguration.ContentType.JSON ->
                    downloadSession.post(
                        url = config.refreshUrl,
                        json = request.toJsonObject()
                    )
            }
        } catch (ex: Throwable) {
            val msg = "Failed to receive OAuth2 tokens: ${ex.message}"
            Logger.warn(msg, ex)
            throw NetworkConnectivityException(msg, ex)
        }

        val reply = String(data, Charsets.UTF_8)

        // Only NotConnected is treated as a network problem. A server failure or any other
        // non-Downloaded result means the refresh token cannot be used.
        when (downloadResult) {
            is DownloadResult.NotConnected ->
                throw NetworkConnectivityException(
                    "Couldn't connect to ${config.refreshUrl}: ${downloadResult.error}"
                )

            is DownloadResult.Failed ->
                throw LoginRequiredException("Failed to refresh OAuth2 token: ${downloadResult.error}: $reply")

            !is DownloadResult.Downloaded -> throw LoginRequiredException("Unexpected error: $downloadResult")
            else -> Unit
        }

        // Parsed as a generic object first, so an error reply can be detected before decoding into
        // a token.
        val base = try {
            jsonx.parseToJsonElement(reply).jsonObject
        } catch (ex: Exception) {
            throw LoginRequiredException("Auth server reply <$reply> is not a valid JSON object", ex)
        }
        // Any reply with an error field is refused, even if it also has token fields.
        if ("error" in base) {
            throw LoginRequiredException("Auth server responded with an error: $reply")
        }

        return try {
            jsonx
                .decodeFromJsonElement<OAuth2Token>(base)
                .let {
                    // A null expiresIn stays null.
                    it.copy(expiresIn = it.expiresIn?.plus(currentTime))
                }
        } catch (ex: Exception) {
            // The reply may carry tokens, so it stays out of the message
            throw LoginRequiredException(
                "Auth server reply couldn't be parsed to an OAuth2 token",
                ex
            )
        }
    }

    /**
     * Attempts to create fresh auth tokens for the account,
     * returns [SAT] with the tokens, otherwise throws [LoginRequiredException] or [Exception]
     */
    private suspend fun refreshStoreAndGetToken(account: A, storedToken: SAT): SAT {
        Logger.debug("Refreshing OAuth token for $displayName / ${account.id}")
        val storedRefreshToken = storedToken.refreshToken
        // A blank refresh token would only fail at the server, so the request is not sent.
        if (storedRefreshToken.isBlank()) {
            throw LoginRequiredException("Stored refresh token is blank")
        }
        val currentTime = timeProvider.nowInSeconds()
        val refreshToken = fetchRefreshedToken(
            createRefreshConfiguration(account),
            storedRefreshToken
        )
        // The new token is merged into the stored one by the subclass, so fields the reply lacks
        // can carry over.
        val newToken = updateToken(storedToken, refreshToken)
        val newAccount = updateAccountTimestamp(
            updateAccountFromToken(account, newToken),
            currentTime,
            refreshToken.refreshExpiresIn
        )
        updateAccount(account.id) { newAccount }
        storeTokenInKeychain(account.id, newToken)
        return newToken
    }

    /**
     * Updates the account with the provided ID, if it exists, using the provided block
     * Returns the matching account, if any
     */
    protected fun updateAccount(id: String, block: (A?) -> A?): A? =
        _accounts.getAndUpdateInPlace(block) { it.id == id }

    /**
     * The token is stored before the account is listed, so an account in the list has a token. The
     * LoggedIn event is launched so this call does not wait for subscribers.
     */
    protected fun add(account: A, token: SAT, authConfiguration: AuthConfiguration) {
        storeTokenInKeychain(account.id, token)
        updateAccount(account.id) { account }
        launch { _authEvent.emit(AuthEvent.LoggedIn(this@AccountProviderImpl, account, authConfiguration)) }
    }

    /**
     * Returns false, doing nothing, when no login is in progress; otherwise the client handles the
     * response inside a new download session.
     */
    protected suspend fun handle(response: OAuth2Response): Boolean =
        _authClient.value?.let { client ->
            withContext(downloadManager.createSession()) {
                client.handleInSession(response, this@AccountProviderImpl)
            }
        } ?: run {
            Logger.warn("Client doesn't exist, but got response, for provider ${providerName()}")
            false
        }

    /**
     * Returns auth token, works asynchronously.
     * Throws LoginRequiredException when the account needs re-authorization
     */
    override suspend fun getToken(id: String): SAT =
        getToken(id, allowStale = false)

    /**
     * With allowStale, an expired account or a failed refresh still yields the stored token.
     * Without it, both throw.
     */
    protected suspend fun getToken(id: String, allowStale: Boolean): SAT {
        return refreshMutex.withLock {
            // The lookup runs under the mutex, so it sees changes made by a refresh that finished
            // just before.
            val account = getAccount(id) ?: throw LoginRequiredException("No such account: $id")
            try {
                // Expired means a new login is needed; willExpire only means a refresh is due.
                if (account.expired) {
                    val reason = "Account $id has expired"
                    if (!allowStale) {
                        throw LoginRequiredException(reason)
                    } else {
                        Logger.warn("$reason, retrieving the stale token")
                    }
                }

                val storedToken: SAT = readTokenFromKeychain(account.id)

                // A refresh runs when either the account is flagged or the token itself is at or
                // near expiry.
                if (!account.willExpire && !storedToken.isExpiredOrAlmostExpired()) {
                    // Still fresh
                    return@withLock storedToken
                }

                try {
                    refreshStoreAndGetToken(account, storedToken)
                } catch (ex: Exception) {
                    // Rethrowing keeps the exception type, so a LoginRequiredException still
                    // reaches the handler below and marks the account.
                    if (!allowStale) throw ex
                    Logger.warn(ex, "Couldn't refresh token for account $id, continuing with the stale token")
                    storedToken
                }
            } catch (ex: LoginRequiredException) {
                // Marks the account as requiring a new login
                updateAccount(account.id) { updateAccountTimestamp(account, timeProvider.nowInSeconds(), 0L) }
                Logger.error("Couldn't obtain a token for $displayName / ${account.id}: ${ex.message}")
                throw ex
            } catch (ex: Exception) {
                Logger.error(ex, "Couldn't obtain a token for $displayName / ${account.id}: ${ex.message}")
                throw ex
            }
        }
    }

    /**
     * If a token is about to expire, refreshes it and stores updated credentials
     * If a new login is required, marks the account accordingly so that it can be logged in again
     * Other errors are logged and suppressed
     */
    override suspend fun refreshIfNeeded() {
        // The list is read once up front; accounts added or changed during the loop are not seen
        // until the next call. Expired accounts need a new login, so they are not retried.
        _accounts.value.filter { it.willExpire && !it.expired }.forEach { account ->
            Logger.debug("Refreshing account ${account.id} before it expires")
            // Each account takes the mutex separately, so getToken calls can run between
            // refreshes.
            try {
                refreshMutex.withLock {
                    refreshStoreAndGetToken(account, readTokenFromKeychain(account.id))
                }
            } catch (ex: LoginRequiredException) {
                Logger.error(ex)
                // Built from the account as read at the start of the loop, not from the current
                // list entry.
                updateAccount(account.id) { updateAccountTimestamp(account, timeProvider.nowInSeconds(), 0L) }
            } catch (ex: Exception) {
                Logger.error(ex)
            }
        }
    }

    /**
     * Replaces any login already in progress with a new client and returns its auth URL. In manual
     * mode the URL is only returned, not opened.
     */
    fun initiateLogin(authConfiguration: AuthConfiguration): String {
        val authClient = clientProvider.createClient(authConfiguration)
        _authClient.value = authClient

        val url = authClient.authUrl

        if (!authConfiguration.manual) {
            osIntegrationManager.openUrl(url)
        }

        // compareAndSet clears the client only if it is still this one, so a newer login started
        // within the 15 minutes keeps its client.
        launch {
            delay(LOGIN_ATTEMPT_TTL)
            _authClient.compareAndSet(authClient, null)
        }
        return url
    }

    /**
     * Cancels the ongoing login attempt, if any
     */
    override fun cancelLogin() {
        // A callback that arrives afterwards finds no client and is ignored.
        _authClient.value = null
    }

    /**
     * Performs a soft logout action
     * This means that tokens are removed, but account remains in the list of accounts.
     * Same account can be reused (re-login) later.
     */
    override suspend fun logout(id: String) {
        // The block returns the account unchanged; the call only fetches it for the event.
        val logoutAccount = updateAccount(id) { it }
        removeTokenFromKeychain(id)
        // The event is emitted only if the id matched an account.
        launch {
            logoutAccount?.let {
                _authEvent.emit(AuthEvent.LoggedOut(this@AccountProviderImpl, it))
            }
        }
    }

    override fun canHandle(uri: URI) = uri.host == "toolbox" && uri.path.startsWith("/$urlPrefix")

    override suspend fun handle(uri: URI) {
        val response = uri.toOAuthResponse()
        // A login is counted only when a client took the response.
        if (handle(response)) {
            statisticsManager.logger.log(Fus.Counters.Account.login, fusAccount, FusEnums.LoginMethod.URL)
        }
    }

    /**
     * Runs the block in this scope with a fresh download session, as token refreshes require.
     */
    override fun launchWithSession(block: suspend CoroutineScope.() -> Unit) =
        launch(downloadManager.createSession(), block = block)

    /**
     * Suspends until the block completes in a fresh download session and returns its result.
     */
    open suspend fun <T> withSession(block: suspend CoroutineScope.() -> T): T =
        withContext(downloadManager.createSession(), block)

    /**
     * Tries to load the given accounts into this provider
     * Only accounts of [A] are loaded
     */
    override fun tryLoadAccounts(accounts: List<Account>) {
        // Accounts of other types are skipped. A loaded account replaces any entry with the same
        // id.
        accounts.mapNotNull(::tryCast)
            .forEach { account ->
                updateAccount(account.id) { account }
            }
    }

    /**
     * Returns the same [account] safely cast to [A] or null otherwise
     */
    protected abstract fun tryCast(account: Account): A?

    private fun Map<String, String>.toJsonObject(): JsonObject =
        map { it.key to JsonPrimitive(it.value) }.toMap()
            .let(::JsonObject)
}
