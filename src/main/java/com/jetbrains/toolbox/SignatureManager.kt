package com.jetbrains.toolbox

import java.io.InputStream
import java.security.cert.CertPathBuilder
import java.security.cert.CertStore
import java.security.cert.CertificateFactory
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder
import org.bouncycastle.cms.CMSSignedDataParser
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.SignatureAlgorithmIdentifierFinder
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider
import org.tinylog.kotlin.Logger

internal class SignatureManager(
  trustedRootStream: InputStream = SignatureManager::class.java.classLoader.getResourceAsStream("feed-ca.crt") ?: errorResult("Failed to get rootCA")
) {

  /** Trusted root certificate, usually server's CA */
  private val trustedRoot: X509Certificate by lazy {
    trustedRootStream.use { input ->
      CertificateFactory.getInstance("X.509").generateCertificate(input) as X509Certificate
    }
  }

  /**
   * Consumes the data from [data], and interprets it as a DER-encoded CMS instance. Using [consume], handle the actual data
   * embedded into the CMS instance.
   * The method throws in case of any inconsistency, such as data not being signed and not being proven by root authority
   * @return result returned by [consume]
   * */
  fun <T> consumeAndVerify(data: InputStream, consume: (InputStream) -> T): T {
    val digestCalculatorProvider = BcDigestCalculatorProvider()

    // A stream that is not DER-encoded CMS is logged with its cause and rethrown as an error
    // result instead of the parser exception.
    val parser = try {
      CMSSignedDataParser(digestCalculatorProvider, data)
    } catch (t: Throwable) {
      // Not a DER-encoded CMS instance
      Logger.warn(t, "Unable to read DER-encoded CMS from input data. ${t.message}")
      errorResult("Unable to read DER-encoded CMS from input data", t)
    }

    // The parser streams its input, so the signed content must be fully read before signerInfos
    // can check digests. This is why consume runs before any verification, and its result is
    // returned only if every signer passes.
    val result = parser.signedContent.contentStream.use {
      consume(it)
    }

    val certStore = JcaCertStoreBuilder()
      .addCertificates(parser.certificates)
      .build()

    // A null selector returns every embedded certificate; all of them are offered as intermediates
    // when building chains.
    val intermediateCerts: Set<X509Certificate> = certStore.getCertificates(null)
      .map { it as X509Certificate }.toSet()

    val algorithmIdentifierFinder = WhitelistedSignatureAlgorithmIdentifierFinder()
    val signers = parser.signerInfos.toList()
    // With no signers the loop would pass without checking anything, so unsigned content is
    // rejected here.
    if (signers.isEmpty()) {
      error("CMS content is not signed (empty signers list)")
    }
    for ((index, signer) in signers.withIndex()) {
      // Find corresponding signers certificate in embedded certificates by signer ID
      val converter = JcaX509CertSelectorConverter()
      // The signer ID selects the certificate by issuer and serial number or key identifier. Only
      // the first match is used.
      val cert: X509Certificate =
        certStore.getCertificates(converter.getCertSelector(signer.sid)).firstOrNull() as X509Certificate?
          ?: error("Can't find signer certificate in embedded certificates for signature #$index")

      // The restricted finder makes signers that use algorithms outside the allowed list fail
      // during verification.
      val verifierBuilder = JcaSignerInfoVerifierBuilder(digestCalculatorProvider).apply {
        setSignatureAlgorithmFinder(algorithmIdentifierFinder)
      }
      val verifier = verifierBuilder.build(cert)

      // Verify that signature hash is correct for the actual data
      if (!signer.verify(verifier)) {
        error("Can't verify signature hash correctness for signature #$index")
      }

      // Verify validity of the signing certificate chain
      verifyCertificate(cert, setOf(trustedRoot), intermediateCerts)
    }

    return result
  }

  /**
   * Throws from CertPathBuilder.build if no chain leads from the certificate to one of the trust
   * anchors.
   */
  private fun verifyCertificate(
    cert: X509Certificate,
    trustedRootCerts: Set<X509Certificate>,
    intermediateCerts: Set<X509Certificate>
  ): PKIXCertPathBuilderResult {
    // Select target certificate
    val targetCertificateSelector = X509CertSelector().apply {
      certificate = cert
    }

    // Configure the PKIX certificate builder algorithm parameters
    val trustAnchors = trustedRootCerts.map { TrustAnchor(it, null) }.toSet()
    val pkixParams = PKIXBuilderParameters(trustAnchors, targetCertificateSelector).apply {
      // Revocation lists are not checked, so only the chain and validity periods are checked.
      isRevocationEnabled = false // Disable Certificate Revocation List checking
    }

    // Specify a list of intermediate certificates
    val intermediateCertStore = CertStore.getInstance("Collection", CollectionCertStoreParameters(intermediateCerts))
    pkixParams.addCertStore(intermediateCertStore)

    // Build and verify the certification chain
    val builder = CertPathBuilder.getInstance("PKIX")

    val result = builder.build(pkixParams)
    return result as PKIXCertPathBuilderResult
  }

  /**
   * Matching is by name prefix, so "SHA256WITHRSA" and "SHA512WITHECDSA" are accepted and
   * "SHA1WITHRSA" or "MD5WITHRSA" are rejected.
   */
  private class WhitelistedSignatureAlgorithmIdentifierFinder: SignatureAlgorithmIdentifierFinder {
    private val whitelistedAlgNamePrefixes = listOf(
      "SHA256", "SHA384", "SHA512", "SHA3-256", "SHA3-384", "SHA3-512"
    )

    private val defaultFinder: DefaultSignatureAlgorithmIdentifierFinder = DefaultSignatureAlgorithmIdentifierFinder()

    override fun find(algName: String): AlgorithmIdentifier {
      if (whitelistedAlgNamePrefixes.none { algName.startsWith(it) }) {
        error("Signature algorithm $algName is not whitelisted")
      }
      return defaultFinder.find(algName)
    }
  }

}
