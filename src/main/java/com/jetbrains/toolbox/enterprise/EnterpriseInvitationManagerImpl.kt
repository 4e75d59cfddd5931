/*
 * Handles enterprise invitation links whose "url" query parameter points to a JSON machine config.
 * The config is fetched and parsed, then fetched again from the server it names over TLS checked
 * against its own trust store, and the two results are compared. Control runs from handle through
 * readAndValidate into read and readWithCertificatesValidation. Each of those builds its own
 * DownloadSession around a trust manager via unsafeCreateFakeDownloadSession. A passing suggestion
 * is not applied here; it is placed in the shared UI state as a CandidateEnterpriseConfig modal,
 * and done clears that modal afterwards.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManagerContext
import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.DownloadSessionImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.parseQuery
import com.jetbrains.toolbox.i18n.i18n
import java.net.URI
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.flow.update
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.tinylog.kotlin.Logger

/**
 * uiGlobalState is used both to show the candidate modal and as a dependency of every
 * DownloadSessionImpl this class builds.
 */
class EnterpriseInvitationManagerImpl(
    private val settingsManager: SettingsManager,
    private val enterpriseConfig: EnterpriseConfigManagerImpl,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState
) : EnterpriseInvitationManager {
    override fun canHandle(uri: URI): Boolean {
        // Only the host "toolbox" with a path that begins with /enterprise/config matches, so
        // /enterprise/configuration also passes the prefix test.
        return uri.host == "toolbox" && uri.path.startsWith("/enterprise/config")
    }

    override suspend fun handle(uri: URI) {

        // With an admin-level config already present, the invitation is refused before its URL is
        // read.
        if (enterpriseConfig.hasAdminLevelConfig) {
            notifications.showErrorMessage(i18n.tr("Toolbox Enterprise is already configured for your machine. Please exit the organization first"))
            return
        }

        val query = uri.parseQuery()
        // A link without a url parameter is dropped silently, with no notification.
        val configURL = query["url"] ?: return

        val solidEnterpriseConfig: ToolboxEnterpriseMachineConfigSuggestion? = readAndValidate(configURL)

        if (solidEnterpriseConfig != null) {
            Logger.info("Asking user permission to accept the candidate user enterprise config")
            // compareAndSet replaces only Normal, so if any other modal is showing, the validated
            // suggestion is discarded rather than overwriting it.
            uiGlobalState.state.compareAndSet(
                UIModalState.Normal,
                UIModalState.CandidateEnterpriseConfig(solidEnterpriseConfig)
            )
        }
    }

    /**
     * Returns a suggestion with config data and raw data
     * by reading the data from the configUrl and validating the server certificates.
     *
     * The returned suggestion contains exactly the same data in the `config.tbeServerUrl`
     * and `config.httpsTrustStore` fields. If it is different, returns null.
     *
     * Returns null if was not able to read the data from the URL
     * or if there was any inconsistency.
     *
     * Messages are shown to the user.
     */
    suspend fun readAndValidate(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        val initialConfig: ToolboxEnterpriseMachineConfigSuggestion = read(configURL) ?: return null
        val validatedConfig: ToolboxEnterpriseMachineConfigSuggestion = readWithCertificatesValidation(initialConfig) ?: return null
        val consistentData = validatedConfig.config.tbeServerUrl == initialConfig.config.tbeServerUrl && validatedConfig.config.httpsTrustStore == initialConfig.config.httpsTrustStore
        if (!consistentData) {
            Logger.info {
                "Invalid Tbe config, data from fetched data have not passed the certificates validation. " +
                        "Initial data: ${initialConfig.config.tbeServerUrl}, ${initialConfig.config.httpsTrustStore}, " +
                        "but validated " +
                        "${validatedConfig.config.tbeServerUrl}, ${validatedConfig.config.httpsTrustStore}"
            }
            notifications.showErrorMessage(i18n.tr("Inconsistent Toolbox Enterprise login request, it cannot be accepted"))
            return null
        }
        // The raw JSON kept in the result is the one from the certificate-checked fetch, not the
        // first download.
        return validatedConfig
    }

    private suspend fun read(configURL: String): ToolboxEnterpriseMachineConfigSuggestion? {
        Logger.info("Processing the candidate solid enterprise config from url $configURL")
        // The initial config is fetched without certificate checks; it is fetched again
        // and verified against its own trust store in readWithCertificatesValidation.
        val fakeDownloader: DownloadSession = unsafeCreateFakeDownloadSession(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        })
        // This check runs after the session is built, and in non-snapshot builds it rejects only
        // plain http. No notification is shown here, only a log line, and other schemes go on to
        // the download.
        if ((configURL.startsWith("http://") && !Build.isSNAPSHOT)) {
            Logger.info("http:// URL is ignored, please use HTTPS")
            return null
        }
        // Both fetches pass the same 1024 * 1024 = 1,048,576 value as the second argument, and
        // null as the third.
        val (status, jsonRawData) = fakeDownloader.getAsync(configURL, 1024 * 1024, null)
        if (status is DownloadResult.Downloaded) {
            Logger.debug("Downloaded the candidate solid enterprise config from $configURL")

            try {
                val config: TbeMachineConfig = TbeMachineConfigFactory.fromConfigData(jsonRawData)

                return ToolboxEnterpriseMachineConfigSuggestion(config, jsonRawData)
            } catch (t: Throwable) {
                Logger.error("Unable to parse enterprise config from $configURL: ${t.message}", t)
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
            }
        } else {
            Logger.warn("Unable to download enterprise config from $configURL: $status")
            notifications.showErrorMessage(i18n.tr("Cannot download the configuration file"))
        }

        return null
    }

    private suspend fun readWithCertificatesValidation(
        suggestion: ToolboxEnterpriseMachineConfigSuggestion
    ): ToolboxEnterpriseMachineConfigSuggestion? {
        val tbeMachineConfig = suggestion.config
        Logger.info("Validating server certificates for enterprise config from url $tbeMachineConfig")
        val handshakeCertificatesBuilder: HandshakeCertificates.Builder  = HandshakeCertificates.Builder()
        // Platform roots are kept alongside the config's own certificates, so a publicly issued
        // server certificate passes even with an empty trust store, and a self-signed one passes
        // only if it is listed.
        handshakeCertificatesBuilder.addPlatformTrustedCertificates()
        for (certificate in tbeMachineConfig.httpsTrustStore) {
            handshakeCertificatesBuilder.addTrustedCertificate(certificate)
        }

        val certificates: HandshakeCertificates = handshakeCertificatesBuilder.build()
        val fakeDownloader: DownloadSession = unsafeCreateFakeDownloadSession(certificates.trustManager)
        val configUrl = tbeMachineConfig.tbeServerUrl.trimEnd('/') + "/api/machine-config"
        val (status, jsonRawData) = fakeDownloader.getAsync(configUrl, 1024 * 1024, null)
        if (status is DownloadResult.Downloaded) {
            Logger.debug("Downloaded the candidate enterprise config from $tbeMachineConfig")

            try {
                val config: TbeMachineConfig = TbeMachineConfigFactory.fromConfigData(jsonRawData)

                return ToolboxEnterpriseMachineConfigSuggestion(config, jsonRawData)
            } catch (t: Throwable) {
                Logger.error("Unable to parse enterprise config from ${tbeMachineConfig.tbeServerUrl}: ${t.message}", t)
                notifications.showErrorMessage(i18n.tr("Cannot parse the configuration file"))
            }
        } else {
            // Failure here names the configured server rather than the original link, since this
            // fetch never uses the link's URL.
            Logger.error("Unable to download Toolbox Enterprise config from the URL with service ${tbeMachineConfig.tbeServerUrl}.: $status")
            notifications.showErrorMessage(
                i18n.tr(
                    "Cannot download the Toolbox Enterprise configuration from {{serverAddress}}",
                    "serverAddress" to tbeMachineConfig.tbeServerUrl
                )
            )
        }

        return null
    }

    /**
     * Every TLS decision for the returned session goes through the given trust manager. The key
     * manager comes from TlsUtil.newKeyManager(null, null), and the same trust manager is passed
     * to CertificateManagerContext together with the context's socket factory.
     */
    private fun unsafeCreateFakeDownloadSession(trustManager: X509TrustManager): DownloadSession {
        val sslContext: SSLContext = SSLContext.getInstance("TLS")
        sslContext.init(
            arrayOf(TlsUtil.newKeyManager(null, null) as KeyManager),
            arrayOf(trustManager as TrustManager),
            SecureRandom()
        )

        val certificateManagerContext = CertificateManagerContext(sslContext.socketFactory, trustManager)

        // A fresh session is created for each call, so the two fetches in readAndValidate never
        // share a TLS configuration.
        return DownloadSessionImpl(
            settingsManager,
            certificateManagerContext,
            uiGlobalState,
            null
        )
    }

    override fun done() {
        // The atomic update resets only a CandidateEnterpriseConfig to Normal and leaves any other
        // modal untouched, so calling done with nothing pending has no effect.
        uiGlobalState.state.update { oldValue ->
            if (oldValue is UIModalState.CandidateEnterpriseConfig) UIModalState.Normal else oldValue
        }
    }
}
