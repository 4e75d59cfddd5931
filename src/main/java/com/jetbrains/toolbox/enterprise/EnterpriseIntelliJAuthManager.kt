/*
 * Answers an IDE's request for an Enterprise access token. Each request passes through
 * handleCommand and is checked against the tokens parsed from locally detected IDEs. Only a
 * matched request triggers an account lookup and a token fetch. The fetch result, success or any
 * caught failure, becomes an EnterpriseIntelliJAuthResponse that is POSTed as JSON to the
 * request's callback URL. Nothing is returned or thrown to the caller, and delivery failures only
 * reach the log.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger

/**
 * Responsible for overseeing Enterprise-specific IntelliJ features auth
 */
class EnterpriseIntelliJAuthManager(
    val locals: LocalApplications,
    val accountManager: AccountManager,
    val config: EnterpriseConfigManager,
    val downloadManager: DownloadManager,
    val intellijAddressParser: IntellijAddressParser,
) {

    private val json = Json {
        ignoreUnknownKeys = true
    }

    suspend fun handleCommand(request: EnterpriseIntelliJAuthRequest) {
        // Without an Enterprise configuration the request is dropped silently, before the switch
        // to the Default dispatcher.
        if (config.solidConfig.value == null) return
        withContext(Dispatchers.Default + CoroutineName("EnterpriseIdeAuthManager")) {
            handleCommandImpl(request)
        }
    }

    private suspend fun handleCommandImpl(request: EnterpriseIntelliJAuthRequest) {
        // An unmatched request gets no reply at all, not even an Error, and no token is fetched
        // for it.
        if (!isTokenRequestValid(request)) return
        val response = grabEnterpriseToken()
        deliverResponse(request, response)
    }

    private suspend fun isTokenRequestValid(request: EnterpriseIntelliJAuthRequest): Boolean {
        if (config.solidConfig.value == null) return false
        // Waits for the first scan of local applications, so a request that arrives at startup is
        // not rejected just because the list is still empty.
        locals.awaitInitialDetection()
        val allIdes = locals.localItems.value
        for (ide in allIdes) {
            // Entries the parser cannot read give null and are skipped. The first entry whose
            // token equals authTokenPairFile accepts the request.
            val info = intellijAddressParser.parseIntelliJLocalAddress(ide) ?: continue
            if (request.authTokenPairFile == info.token) {
                Logger.debug("Enterprise auth request is matched to $ide")
                return true
            }
        }
        // Reached when the list is empty or no entry's token matches.
        Logger.debug("Failed to resolve local IDE with the request token to any of ${allIdes.size} local IDEs")
        return false
    }

    private suspend fun grabEnterpriseToken(): EnterpriseIntelliJAuthResponse {
        return try {
            val provider = accountManager.enterprise
            // If no account is resolved within 30 s, withTimeoutOrNull yields null and error()
            // throws IllegalStateException, which the final catch turns into OTHER_ERROR.
            val account = withTimeoutOrNull(30000L) { provider.enterpriseAccount() }
                ?: error("Failed to resolve Enterprise Account")
            // The token call runs inside the coroutine context of a fresh download session.
            val token = withContext(downloadManager.createSession()) {
                provider.token(account)
            }
            EnterpriseIntelliJAuthResponse.Success(token.accessToken, token.expiresAt)
        } catch (e: LoginRequiredException) {
            Logger.warn(e, "Failed to get Toolbox Enterprise access token. Login Required.")
            // LoginRequiredException is caught before the general Throwable case, so it maps to
            // LOGIN_REQUIRED rather than OTHER_ERROR. The exception text is appended to the
            // message sent to the IDE.
            EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.LOGIN_REQUIRED,
                "Failed to get Toolbox Enterprise access token. ${e.message}"
            )
        } catch (e: NetworkConnectivityException) {
            Logger.warn(e, "Failed to get Toolbox Enterprise access token. Network error.")
            EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.CONNECTION_ERROR,
                "Failed to get Toolbox Enterprise access token. ${e.message}"
            )
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to get Toolbox Enterprise access token.")
            EnterpriseIntelliJAuthResponse.Error(
                EnterpriseIntelliJAuthResponse.Error.Type.OTHER_ERROR,
                "Failed to get Toolbox Enterprise access token. ${t.message}"
            )
        }
    }

    private suspend fun deliverResponse(
        req: EnterpriseIntelliJAuthRequest,
        resData: EnterpriseIntelliJAuthResponse
    ) {
        try {
            // Error responses are serialized and sent exactly like Success ones.
            val data = json.encodeToString(resData)
            val body = data.toRequestBody("application/json".toMediaType())
            // callbackToken is sent as the Authorization header, and Connection: close asks the
            // IDE not to keep the connection open.
            val request = Request.Builder()
                .post(body)
                .url(req.callbackUrl)
                .header("User-Agent", Build.userAgent)
                .header("Authorization", req.callbackToken)
                .header("Connection", "close")
                .build()

            val call = downloadManager.createSession().httpClient.newCall(request)
            val response = call.await()
            if (response.isSuccessful) {
                Logger.info("Delivered enterprise token to the IDE")
            } else {
                // use closes the response after its body has been read into the log message.
                response.use {
                    Logger.info(
                        "Failed to deliver Enterprise token to ${request.url}. " +
                                "IDE response ${response.code} with message: ${it.body?.use { it.charStream().use { it.readText() } }}"
                    )
                }
            }
        } catch (t: Throwable) {
            // Delivery failures are logged, and no further attempt is made to reach the IDE.
            Logger.warn("Failed to deliver Enterprise token. ${t.message}")
        }
    }
}
