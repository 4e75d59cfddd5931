package com.jetbrains.toolbox

import com.github.markusbernhardt.proxy.ProxySearch
import com.github.markusbernhardt.proxy.util.ProxyUtil
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import kotlinx.serialization.json.JsonObject
import okhttp3.Cache
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import kotlin.coroutines.AbstractCoroutineContextElement

/**
 * Being a coroutine context element keyed by DownloadSession.Key, the session can be placed in a
 * coroutine context and looked up there.
 */
class DownloadSessionImpl(
  private val settingsManager: SettingsManager,
  private var certificateContext: CertificateManagerContext?,
  private val uiGlobalState: UIGlobalState,
  downloadCacheLocation: File?,
) : AbstractCoroutineContextElement(DownloadSession.Key), DownloadSession {
  // One cache for every client this session builds; the cache is capped at 100000000 bytes, about 95 MiB.
  private val downloadCache: Cache? = downloadCacheLocation?.let { Cache(it, 100000000L) }

  /**
   * Each request reads this property when it starts, so a rebuild affects only calls made after
   * it.
   */
  override var httpClient: OkHttpClient = createHttpClient()
    private set

  override fun reconfigureHttpClient(certificateContext: CertificateManagerContext?) {
    // A null argument keeps the previous context, so this call cannot drop custom certificates; it
    // still rebuilds the client with freshly read proxy settings.
    if (certificateContext != null) this.certificateContext = certificateContext
    httpClient = createHttpClient()
  }

  /**
   * The proxy is applied first, then retry, then the SSL factory, then the cache. A failure in the
   * proxy or certificate step is logged, and that step is simply left out of the client.
   */
  private fun createHttpClient(): OkHttpClient = setupTrustedCertificates(
    setupProxy(
      OkHttpClient.Builder()
        .connectionPool(connectionPool)
        .protocols(listOf(Protocol.HTTP_1_1))
        .dispatcher(Dispatcher(executorService))
    ).retryOnConnectionFailure(true),
    certificateContext
  ).apply {
    if (downloadCache != null) {
      cache(downloadCache)
    }
  }.build()

  override suspend fun post(url: String, query: Map<String, String>, authorization: String?): Pair<DownloadResult, ByteArray> {
    val form = FormBody.Builder().apply {
      query.forEach { add(it.key, it.value) }
    }.build()
    val request = createNewRequest(url, authorization).post(form)
    return makeCall(request, url)
  }

  override suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray> {
    val request = createNewRequest(url, null).post(json.toString().toRequestBody("application/json".toMediaType()))
    return makeCall(request, url)
  }

  private suspend fun makeCall(
    request: Request.Builder,
    url: String
  ): Pair<DownloadResult, ByteArray> {
    // One empty array is shared by every failure path, so callers get a non-null body.
    val emptyBody = ByteArray(0)

    // Returns null when reading the body fails, and the caller then uses the empty array. The
    // failure is logged but the status result is still reported.
    fun readBody(response: Response): ByteArray? {
      return try {
        response.body?.use { body -> body.bytes() }
      } catch (t: Throwable) {
        Logger.error(t, "Failed to read response from ${response.request.url}")
        null
      }
    }

    val response = try {
      val call = httpClient.newCall(request.build())
      call.await()
    } catch (e: IOException) {
      return e.toDownloadResult(url) to emptyBody
    } catch (t: Throwable) {
      return DownloadResult.Failed(t.message ?: "Unknown error") to emptyBody
    }

    return try {
      // The status result comes from the response before the body is read; use closes the response
      // even if reading throws.
      response.use { response.toDownloadResult() to (readBody(response) ?: emptyBody) }
    } catch (t: Throwable) {
      Logger.info(t, "Error reading $url. ${t.message}")
      DownloadResult.Failed(t.message ?: "Unknown error") to emptyBody
    }
  }

  override suspend fun getAsync(
    url: String,
    timeout: Long,
    progress: ActionProgress?,
    authorization: String?,
    suppressAuthorizationError: Boolean
  ): Pair<DownloadResult, ByteArray> {
    val request = createNewRequest(url, authorization).get().build()
    val emptyBytes = ByteArray(0)
    val response = try {
      val call = httpClient.newCall(request)
      call.await()
    } catch (e: IOException) {
      return e.toDownloadResult(url) to emptyBytes
    } catch (t: Throwable) {
      Logger.info(t, "Error requesting $url. ${t.message}")
      return DownloadResult.Failed(t.message ?: "Unknown error") to emptyBytes
    }

    return try {
      response.use {
        // On a 403 response the body is read as text for the reason. The method returns the status
        // with empty bytes, and the non-local return still closes the response through use.
        if (it.code == 403) {
          val reason = it.body?.use { body -> body.string() }

          if (suppressAuthorizationError) {
            Logger.info("Suppressed authorization error: $reason")
          } else {
            // When the server sends no body, the progress error falls back to a fixed message.
            progress?.error(reason ?: "Authorization required")
          }
          return response.toDownloadResult() to emptyBytes
        }
        val bytes = it.body?.use { body -> body.byteStream().use { stream -> stream.readBytes() } }
        response.toDownloadResult() to (bytes ?: emptyBytes)
      }
    } catch (t: Throwable) {
      Logger.info(t, "Error reading $url. ${t.message}")
      DownloadResult.Failed(t.message ?: "Unknown error") to emptyBytes
    }
  }

  private fun setupProxy(builder: OkHttpClient.Builder): OkHttpClient.Builder {
    return setupProxy(builder, settingsManager.settings.value.proxy)
  }

  fun setupProxy(builder: OkHttpClient.Builder, proxySettings: ProxySettings): OkHttpClient.Builder {
    // A disabled flag or the DISABLED type leaves the builder with OkHttp's default proxy
    // handling.
    if (!proxySettings.enabled || proxySettings.type == ProxyType.DISABLED) return builder

    return try {
      if (proxySettings.type in listOf(ProxyType.SYSTEM, ProxyType.AUTOMATIC)) {
        // SYSTEM settings are found through OS-specific ProxySearch strategies, while AUTOMATIC
        // builds a PAC selector from configurationUrl.
        val proxySelector = if (proxySettings.type == ProxyType.SYSTEM) {
          ProxySearch().apply {
            when {
              OS.isLinux -> {
                addStrategy(ProxySearch.Strategy.GNOME)
                addStrategy(ProxySearch.Strategy.KDE)
                addStrategy(ProxySearch.Strategy.ENV_VAR)
                addStrategy(ProxySearch.Strategy.FIREFOX)
              }
              OS.isWindows -> {
                addStrategy(ProxySearch.Strategy.WIN)
                addStrategy(ProxySearch.Strategy.FIREFOX)
                addStrategy(ProxySearch.Strategy.JAVA)
              }
              else -> addStrategy(ProxySearch.Strategy.OS_DEFAULT)
            }
          }.proxySelector
        } else {
          ProxyUtil.buildPacSelectorForUrl(proxySettings.configurationUrl)
        }

        // If no selector is found, the builder is returned without a proxy authenticator.
        proxySelector?.let {
          builder.proxySelector(it)
        } ?: return builder
      } else {
        // An unsupported type makes toJavaType throw, which the catch below turns into a builder
        // without a proxy.
        builder.proxy(Proxy(proxySettings.type.toJavaType(), InetSocketAddress(proxySettings.host, proxySettings.port)))
      }

      builder.proxyAuthenticator(ProxyAuthenticator(settingsManager) {
        // tryEmit does not suspend, so asking for credentials never blocks the network thread.
        uiGlobalState.events.tryEmit(UIEvent.ProxyCredentialsRequired(it))
      })
    } catch (t: Throwable) {
      Logger.info(t, "Failed to evaluate proxy")
      builder
    }
  }

  private fun setupTrustedCertificates(builder: OkHttpClient.Builder, context: CertificateManagerContext?): OkHttpClient.Builder {
    try {
      if (context != null) {
        builder.sslSocketFactory(context.socketFactory, context.trustManager)
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to add trusted certificates")
    }

    return builder
  }

  /**
   * DISABLED never reaches this from setupProxy, because of the early return there.
   */
  private fun ProxyType.toJavaType(): Proxy.Type = when (this) {
    ProxyType.SOCKS -> Proxy.Type.SOCKS
    ProxyType.HTTP -> Proxy.Type.HTTP
    ProxyType.DISABLED -> Proxy.Type.DIRECT
    else -> error("Unsupported")
  }
}
