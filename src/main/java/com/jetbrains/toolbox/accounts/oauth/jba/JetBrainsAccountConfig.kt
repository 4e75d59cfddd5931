/*
 * Resolves the JetBrains Account OAuth endpoints and client id. fetchOAuthUrls picks the config
 * URL, downloads it under a hidden progress and passes the bytes to getOAuthUrlFromConfig, which
 * reads the authorization and token endpoints from the XML. In snapshot builds, non-empty internal
 * settings override both the config URL and the client id. Otherwise fixed public values are used.
 */
package com.jetbrains.toolbox.accounts.oauth.jba

import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger

class JetBrainsAccountConfig(
    private val progressManager: ProgressManager,
    private val settingsManager: SettingsManager,
    private val downloadManager: DownloadManager
) {
    /**
     * Built from the base URL alone, unlike the two-endpoint result that getOAuthUrlFromConfig
     * builds.
     */
    val fallbackUrls: JBAAuthUrls = JBAAuthUrls("https://oauth.account.jetbrains.com")

    suspend fun fetchOAuthUrls(): JBAAuthUrls {
        val url = getJBAConfigUrl()
        Logger.debug("Downloading JBA config from $url")
        val downloadSession = downloadManager.createSession()
        // The use block closes the progress whether the download succeeds or throws.
        return progressManager.createProgress("Getting JBA config", ActionProgress.ProgressType.HIDDEN, true).use {
            // Only a Downloaded result is parsed, and data is asserted non-null in that branch.
            val (res, data) = downloadSession.getAsync(url, 10 * 1024, it)
            when (res) {
                is DownloadResult.Downloaded -> {
                    // Success, can continue
                    getOAuthUrlFromConfig(data!!)
                }

                else -> {
                    // Any other result becomes an IllegalStateException that carries the URL and
                    // the result, so callers never receive partial endpoints.
                    error("Failed to download JBA config from $url. $res")
                }
            }
        }
    }

    private fun getJBAConfigUrl(): String {
        // Overrides apply only in snapshot builds, and a null or empty config_url falls through to
        // the public URL.
        if (Build.isSNAPSHOT) {
            settingsManager.settings.value.internal.jetbrains_account?.config_url?.let {
                if (it.isNotEmpty()) {
                    Logger.warn("Using internal JBA config URL: $it")
                    return it
                }
            }
        }
        return "https://www.jetbrains.com/config/JetBrainsAccount.xml"
    }

    fun getOAuthClientId(): String {
        // Follows the same rule as getJBAConfigUrl: in snapshot builds a non-empty internal
        // oauth2_client_id wins, otherwise the id is "toolbox".
        if (Build.isSNAPSHOT) {
            settingsManager.settings.value.internal.jetbrains_account?.oauth2_client_id?.let {
                if (it.isNotEmpty()) {
                    return it
                }
            }
        }
        return "toolbox"
    }

    fun getOAuthUrlFromConfig(data: ByteArray): JBAAuthUrls {
        val docFactory = DocumentBuilderFactory.newInstance()
        // The config is downloaded, so external entities and DTDs are not resolved
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        docFactory.isXIncludeAware = false
        docFactory.isExpandEntityReferences = false
        val docBuilder = docFactory.newDocumentBuilder()

        try {
            val doc = ByteArrayInputStream(data).use {
                docBuilder.parse(it)
            }

            // Only the first element with each name is read. If one is missing, item(0) is null,
            // reading textContent throws, and the catch reports it as a parse failure.
            val authUrl = doc.getElementsByTagName("authEndpoint").item(0).textContent
            val tokenUrl = doc.getElementsByTagName("tokenEndpoint").item(0).textContent

            // If either endpoint is null, control falls through to the final errorResult.
            if (authUrl != null && tokenUrl != null) {
                return JBAAuthUrls(authUrl, tokenUrl)
            }
        } catch (t: Throwable) {
            // Because the function ends here without returning a value, errorResult cannot return
            // normally, and the throwable is passed along with the message.
            errorResult("Failed to parse JetBrains account config ${t.message}", t)
        }

        errorResult("No OAuth2 URL found")
    }
}
