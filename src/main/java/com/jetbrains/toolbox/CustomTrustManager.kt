package com.jetbrains.toolbox

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.runBlocking

/**
 * Trusts what [delegate] trusts; a server certificate it rejects is offered to the user through
 * the certificate manager, and the connection still fails.
 */
class CustomTrustManager(
    private val delegate: X509TrustManager,
    private val certificateManager: CertificateManagerImpl
) : X509TrustManager {

    /**
     * Client certificates are left entirely to the delegate.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
        delegate.checkClientTrusted(chain, authType)

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            // Only the leaf certificate of the chain is offered. runBlocking holds the handshake
            // thread until it is recorded.
            chain?.firstOrNull()?.let { runBlocking { certificateManager.addPendingCertificate(it) } }
            // Rethrown so this handshake fails even though the certificate is now offered to the
            // user.
            throw e
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
