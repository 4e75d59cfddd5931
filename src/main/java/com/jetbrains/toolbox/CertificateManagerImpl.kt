/*
 * Builds the TLS socket factory and trust manager from platform, OS-specific, keystore-file and
 * enterprise certificates, and runs a prompt-and-store flow for certificates that are not trusted
 * yet. addPendingCertificate gives an unknown certificate an alias, keeps it as pending and emits
 * a UI prompt event. acceptCertificate then either records its rejection or writes it into the
 * keystore file and signals certificatesChanged. currentContext rebuilds everything on each call
 * and re-reads the keystore aliases. All of this shared state is guarded by one Mutex.
 */
package com.jetbrains.toolbox

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.datamodel.KeystoreSettings
import com.jetbrains.toolbox.util.fingerprint
import com.jetbrains.toolbox.util.sha256
import compose.components.ifNullOrEmpty
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.internal.TlsUtil
import org.jetbrains.nativecerts.NativeTrustedCertificates
import org.tinylog.kotlin.Logger

class CertificateManagerImpl(
    private val settingsManager: SettingsManagerImpl,
    private val uiGlobalState: UIGlobalState
) : CertificateManager {

    /**
     * A coroutine Mutex is not reentrant, so code that holds it must not call another method here
     * that takes it.
     */
    private val lock = Mutex()

    /** alias to certificate */
    private val pendingCertificates = mutableMapOf<String, X509Certificate>()
    /**
     * Holds the hex SHA-256 of each rejected certificate's encoding. It lives only in memory, and
     * addPendingCertificate checks it so that a rejected certificate is not prompted again.
     */
    private val rejectedCertificates = mutableSetOf<String>()
    /**
     * Holds the aliases found in the keystore file during the last currentContext call, so it is
     * only as fresh as that call.
     */
    private val customCertificates = mutableSetOf<String>()
    private val enterpriseCertificates = mutableListOf<X509Certificate>()
    /**
     * Set to false by addEnterpriseCertificates whenever a machine config is given.
     */
    private var enabledUntrustedCertificatePrompt = true

    /**
     * Made with no replay or buffer, so emit waits for the current subscribers and is lost when
     * there are none. The emits here happen while the lock is held.
     */
    private val _certificatesChanged = MutableSharedFlow<Unit>()
    override val certificatesChanged: SharedFlow<Unit> = _certificatesChanged.asSharedFlow()

    /**
     * Builds a new SSLContext on every call. Any failure is logged and returns null instead of a
     * partial context.
     */
    override fun currentContext(): CertificateManagerContext? {
        return runBlocking {
            lock.withLock {
                try {
                    val builder = HandshakeCertificates.Builder()
                    builder.addPlatformTrustedCertificates()
                    for (cert in NativeTrustedCertificates.getCustomOsSpecificTrustedCertificates()) {
                        builder.addTrustedCertificate(cert)
                    }
                    // Cleared before reloading so that aliases removed from the file do not stay.
                    // With no keystore configured, the set ends up empty.
                    customCertificates.clear()
                    settingsManager.settings.value.network.keystore?.location?.let { location ->
                        if (location.isNotEmpty()) {
                            File(location).apply {
                                if (exists()) {
                                    Logger.warn("Adding trusted certificate from $this")

                                    // The keystore type is detected from the file. A missing
                                    // password becomes an empty char array.
                                    val trustedCertificates = KeyStore.getInstance(
                                        this, (settingsManager.settings.value.network.keystore?.password
                                            ?: "").toCharArray()
                                    )
                                    builder.addCertificatesFromKeystore(trustedCertificates, "trusted")
                                    // Every alias is recorded, including ones
                                    // addCertificatesFromKeystore skipped as expired or not X509.
                                    for (alias in trustedCertificates.aliases()) {
                                        customCertificates.add(alias)
                                    }
                                }
                            }
                        }
                    }
                    for (cert in enterpriseCertificates) {
                        builder.addTrustedCertificate(cert)
                    }
                    val certs = builder.build()
                    val trustManager = CustomTrustManager(certs.trustManager, this@CertificateManagerImpl)
                    val keymanager = TlsUtil.newKeyManager(null, null)
                    val sslContext = SSLContext.getInstance("TLS").apply {
                        init(arrayOf<KeyManager>(keymanager), arrayOf<TrustManager>(trustManager), SecureRandom())
                    }
                    CertificateManagerContext(sslContext.socketFactory, trustManager)
                } catch (t: Throwable) {
                    Logger.error(t, "Failed to setup certificates")
                    null
                }
            }
        }
    }

    /**
     * Replaces the enterprise list, and a null config empties it and turns prompting back on. This
     * does not rebuild the context, so collectors of certificatesChanged must call currentContext.
     */
    override suspend fun addEnterpriseCertificates(machineConfig: TbeMachineConfig?) {
        lock.withLock {
            enterpriseCertificates.clear()
            machineConfig?.let {
                enterpriseCertificates.addAll(it.httpsTrustStore)
            }
            enabledUntrustedCertificatePrompt = machineConfig == null
            _certificatesChanged.emit(Unit)
        }
    }

    /**
     * Trusts only X509 entries whose validity period covers the present time. The log count covers
     * only the certificates actually added.
     */
    private fun HandshakeCertificates.Builder.addCertificatesFromKeystore(
        keyStore: KeyStore,
        type: String
    ) {
        var added = 0
        for (name in keyStore.aliases()) {
            val certificate = keyStore.getCertificate(name)
            if (certificate is X509Certificate) {
                try {
                    certificate.checkValidity()
                    Logger.trace("Adding $type certificate $name (${certificate.subjectX500Principal.name})")
                    addTrustedCertificate(certificate)
                    added++
                } catch (t: Throwable) {
                    Logger.debug("Skipping invalid certificate $name (${certificate.subjectX500Principal.name}) ${t.message}")
                }
            } else Logger.error("Certificate $name is not a X509 Certificate")
        }
        Logger.info("Added $added $type certificates")
    }

    /**
     * The alias must still be pending. It is removed first, so a second call for the same alias
     * only logs an error.
     */
    suspend fun acceptCertificate(alias: String, accept: Boolean) {
        lock.withLock {
            val certificate = pendingCertificates.remove(alias)
            if (certificate == null) {
                Logger.error("Cannot find pending certificate $alias")
                return
            }
            if (!accept) {
                // Uses the same digest key that addPendingCertificate checks.
                rejectedCertificates.add(sha256(certificate.encoded).toHex())
                Logger.info("Untrusted certificate $alias rejected")
                return
            }
            try {
                Logger.info("Storing accepted certificate $alias: ${certificate}")
                val keystoreLocation = settingsManager.settings.value.network.keystore?.location ?: ""
                var keystoreFile = File(keystoreLocation)
                // If no location is set or the file is missing, it falls back to "cacerts" beside
                // the settings file. That path is saved in the settings, keeping the existing
                // password or defaulting to "changeit".
                if (!(keystoreLocation.isNotEmpty() && keystoreFile.exists())) {
                    keystoreFile = settingsManager.settingsFile.parentFile / "cacerts"
                    settingsManager.settings.update {
                        it.copy(
                            network = it.network.copy(
                                keystore = KeystoreSettings(
                                    keystoreFile.absolutePath,
                                    it.network.keystore?.password.ifNullOrEmpty("changeit"))
                            )
                        )
                    }
                }
                // Read again after the update so that a newly set default password is used.
                val password =
                    (settingsManager.settings.value.network.keystore?.password ?: "").toCharArray()
                // An existing file is loaded with that password; otherwise an empty JKS store is
                // created.
                val trustedCertificates: KeyStore = if (keystoreFile.exists()) {
                    KeyStore.getInstance(keystoreFile, password)
                } else {
                    KeyStore.getInstance("JKS").apply {
                        load(null, password)
                    }
                }
                trustedCertificates.setCertificateEntry(alias, certificate)
                // Rewrites the whole store, including the entry just added.
                keystoreFile.outputStream().use {
                    trustedCertificates.store(it, password)
                }
                // Emitted only after a successful store. The next currentContext call then trusts
                // the certificate and adds its alias to customCertificates.
                _certificatesChanged.emit(Unit)
            } catch (t: Throwable) {
                Logger.warn(t, "Unable to store accepted certificate $alias")
            }
        }
    }

    suspend fun addPendingCertificate(certificate: X509Certificate) {
        // Checked before taking the lock, so a concurrent addEnterpriseCertificates may not be
        // seen yet.
        if (!enabledUntrustedCertificatePrompt) {
            // Pending certificates is disabled
            return
        }
        lock.withLock {
            val digest = sha256(certificate.encoded)
            if (rejectedCertificates.contains(digest.toHex())) {
                // Certificate was already rejected by the user
                return
            }
            // The alias is the first 7 alphanumeric characters of the subject plus the first 8 hex
            // digits of the digest. For example, "CN=My Host, O=X" becomes "cnmyhos-" followed by
            // 8 hex digits.
            val name = certificate.subjectX500Principal.name.replace(Regex("[^a-zA-Z0-9]"), "")
                .lowercase()
            val alias = name.take(7) + "-" + digest.toHex().take(8)
            // The customCertificates check only matches keystore entries stored under aliases made
            // this way, such as those written by acceptCertificate.
            if (pendingCertificates.containsKey(alias) || customCertificates.contains(alias)) {
                // Ignore already present certificate
                return
            }
            val now = Instant.now()
            // Certificates that are expired or not yet valid are dropped without a prompt.
            if (certificate.notAfter.toInstant()
                    .isBefore(now) || certificate.notBefore.toInstant().isAfter(now)
            ) {
                Logger.info(
                    "Certificate ${certificate.subjectX500Principal.name} is expired or not yet valid: ${certificate.notBefore} - ${certificate.notAfter}"
                )
                return
            }
            // Stored before the event is emitted so that acceptCertificate can find it when the
            // user answers.
            pendingCertificates[alias] = certificate
            Logger.info("Prompt user action for untrusted certificate $alias")
            val request = CertificateTrustRequest(
                alias, certificate.subjectX500Principal.name,
                certificate.issuerX500Principal.name,
                certificate.notBefore.toString(),
                certificate.notAfter.toString(),
                fingerprint(digest)
            )
            // Emitted while the lock is held, so a slow collector delays the other methods here.
            uiGlobalState.events.emit(UIEvent.UntrustedCertificatePrompt(request))
        }
    }
}
