/*
 * Runs one authorization-code login with a code challenge and verifier. It builds the
 * authorization URL from the fixed state and challenge, checks the redirect response against that
 * same state, then posts the code and verifier to the token endpoint. authUrl and fetchFromCode
 * must therefore be used on the same instance. The token reply is read through the session found
 * in the coroutine context, and its relative expiry becomes an absolute time.
 */
package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidCodeException
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getSession
import com.jetbrains.toolbox.accounts.AuthConfiguration
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.RefreshConfiguration
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.parseJsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

internal class OAuth2ClientImpl(
  private val state: String,
  private val codeVerifier: String,
  private val codeChallenge: String,
  private val timeProvider: TimeProvider,
  override val authConfiguration: AuthConfiguration,
  override val baseUrl: String? = authConfiguration.baseUrl,
) : OAuth2Client {
  /**
   * The getter runs on every read, so it always reflects the current authConfiguration.
   */
  override val authUrl get() = "${authConfiguration.authUrl}?${getAuthParams().toQueryString()}"

  /**
   * buildMap keeps the last value for a key, so the fixed entries below replace any same-named
   * keys from authParams, such as "state".
   */
  private fun getAuthParams(): Map<String, String> = buildMap {
    putAll(authConfiguration.authParams)
    authConfiguration.redirectUrl?.let { put("redirect_uri", it) }
    put("state", state)
    put(authConfiguration.codeChallengeParamName, codeChallenge)
    authConfiguration.codeChallengeMethod?.let { put("code_challenge_method", it) }
  }

  /**
   * For example, {a=1, b=2} becomes "a=1&b=2".
   */
  private fun Map<String, String>.toQueryString(): String = this.entries.joinToString("&") { "${it.key}=${it.value}" }

  override suspend fun fetchFromCode(response: OAuth2Response): OAuth2Token {
    with(response) {
      // The state check runs before any error handling, so a response from another attempt is
      // rejected even if it reports an error.
      if (this.state != this@OAuth2ClientImpl.state) throw InvalidCodeException("Incorrect OAuth2 state provided: expected `${this@OAuth2ClientImpl.state}` got `${this.state}`")

      val errorMessage = error
      val errorDescription = errorDescription
      if (!errorMessage.isNullOrEmpty()) {
        // The two known consent-rejection texts become AuthorizationRejectionException. Any other
        // error goes to errorResult with its description and hint.
        when {
          errorMessage.equals("user has rejected the consent") ||
            errorDescription.equals("Scope request was rejected") ->
            throw AuthorizationRejectionException("The authorization request was rejected. You are not logged in")
          else -> errorResult("$errorDescription: ${response.errorHint}")
        }
      }

      val code = code ?: error("OAuth2 code is missing")
      // The redirect is checked only when the response carries one.
      if (redirectUri != null && authConfiguration.redirectUrl != redirectUri) throw AuthorizationRejectionException("Invalid redirect was provided: $redirectUri")
      return getToken(tokenParams(code), authConfiguration.tokenUrl, authConfiguration.authHeader)
    }
  }

  /**
   * The verifier is sent under the configured parameter name, and it must match the challenge sent
   * in authUrl.
   */
  private fun tokenParams(code: String): Map<String, String> = buildMap {
    putAll(authConfiguration.tokenParams)
    put(authConfiguration.verifierParamName, codeVerifier)
    put("code", code)
    put("state", state)
    authConfiguration.redirectUrl?.let { put("redirect_uri", it) }
  }

  private suspend fun getToken(
    data: Map<String, String>,
    url: String,
    authorization: String?,
  ): OAuth2Token {
    // The time is read before the request. For example, now=1000 and expires_in=3600 give an
    // expiry of 4600.
    val expirationNow = timeProvider.nowInSeconds()
    val tokenData = makeHttpRequest(url, data, authorization)

    // A JSON body with an "error" key fails here, before any decoding into OAuth2Token.
    if ("error" in tokenData) {
      val errorMessage = "Failed to refresh OAuth2 token: ${tokenData["error"].asString()}"
      error(errorMessage)
    }

    val parsedToken = jsonx.decodeFromJsonElement<OAuth2Token>(tokenData)
    // Turn the relative lifetime into an absolute expiry time
    return parsedToken.copy(expiresIn = parsedToken.expiresIn?.plus(expirationNow))
  }


  private suspend fun makeHttpRequest(
    url: String,
    data: Map<String, String>,
    authorization: String?,
  ): JsonObject {
    // The caller's coroutine context must carry a session.
    val session = coroutineContext.getSession()

    val (downloadResult, encodedResult) =
      try {
        // Only the form-encoded post passes the authorization header.
        when (authConfiguration.contentType) {
          RefreshConfiguration.ContentType.FORM_URL_ENCODED -> session.post(url, data, authorization)
          RefreshConfiguration.ContentType.JSON -> session.post(url, data.toJsonObject())
        }
      } catch (t: Throwable) {
        val message = "Failed to receive OAuth2 tokens: ${t.message}"
        Logger.warn(t) { message }
        errorResult(message)
      }

    // Other results fall through to parsing.
    when (downloadResult) {
      is DownloadResult.NotConnected ->
        throw NetworkConnectivityException("Couldn't connect to $url: ${downloadResult.error}")

      is DownloadResult.Failed -> {
        // If the body cannot be turned into text, "N/A" is shown instead.
        val body = runCatching { String(encodedResult, Charsets.UTF_8) }.getOrDefault("N/A")
        throw AuthorizationRejectionException("Failed to refresh OAuth2 token: ${downloadResult.error}: $body")
      }

      else -> Unit
    }

    // Parse failures reach errorResult with their cause attached.
    return runCatching { parseJsonObject(encodedResult, "oauth") }
      .getOrElse { e -> errorResult("Failed to parse OAuth token JSON response: ${e.message}", e) }
  }

  private fun Map<String, String>.toJsonObject(): JsonObject {
    // Each value becomes a JSON string, for example {"code":"abc"}.
    return JsonObject(mapValues { JsonPrimitive(it.value) })
  }
}
