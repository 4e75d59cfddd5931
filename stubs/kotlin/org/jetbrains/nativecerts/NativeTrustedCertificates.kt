// Stand-in for the maker's org.jetbrains.nativecerts (jvm-native-trusted-roots), which is not to be used: the
// certificates that the operating system trusts and the JDK's own trust store does not hold. On Linux they are
// read from the system CA bundle file, on macOS from the keychain (the JDK's KeychainStore), on Windows from
// the ROOT certificate store (the JDK's Windows-ROOT).
package org.jetbrains.nativecerts

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import org.tinylog.kotlin.Logger

object NativeTrustedCertificates {
  private val linuxBundles = listOf(
    "/etc/ssl/certs/ca-certificates.crt",
    "/etc/pki/tls/certs/ca-bundle.crt",
    "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem",
    "/etc/ssl/ca-bundle.pem",
    "/etc/ssl/cert.pem",
  )

  fun getCustomOsSpecificTrustedCertificates(): Collection<X509Certificate> =
    try {
      val jdkTrusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }
        .trustManagers.filterIsInstance<X509TrustManager>()
        .flatMap { it.acceptedIssuers.toList() }
        .toSet()
      osCertificates().filter { it !in jdkTrusted }
    } catch (t: Throwable) {
      Logger.warn(t, "Cannot read the system's trusted certificates")
      emptyList()
    }

  private fun osCertificates(): List<X509Certificate> {
    val os = System.getProperty("os.name").lowercase()
    return when {
      os.startsWith("windows") -> keyStoreCertificates(KeyStore.getInstance("Windows-ROOT"))
      os.startsWith("mac") -> keyStoreCertificates(KeyStore.getInstance("KeychainStore"))
      else -> linuxBundles.map(::File).firstOrNull { it.isFile }?.inputStream()?.use { input ->
        CertificateFactory.getInstance("X.509").generateCertificates(input).filterIsInstance<X509Certificate>()
      }.orEmpty()
    }
  }

  private fun keyStoreCertificates(store: KeyStore): List<X509Certificate> {
    store.load(null, null)
    return store.aliases().toList()
      .filter { store.isCertificateEntry(it) }
      .mapNotNull { store.getCertificate(it) as? X509Certificate }
  }
}
