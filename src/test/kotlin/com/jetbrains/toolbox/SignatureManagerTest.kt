/*
 * Feeds CMS SignedData to SignatureManager.consumeAndVerify and checks each refusal. signed()
 * wraps a fixed JSON body with an optional signer using the given algorithm, key and certificate,
 * and always embeds both the certificate and the content; verify() passes the bytes in and reads
 * the content it is handed. The cases are a weak digest from the real signer, no signer at all, a
 * self-signed signer, and bytes that are not CMS.
 */
package com.jetbrains.toolbox

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.CertPathBuilderException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFails
import kotlin.test.assertFailsWith
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

/**
 * The rules a feed's CMS signature must pass, checked against the project CA (the classpath feed-ca.crt) with
 * the stand-in's signing certificate (stubs/servers/feed-signer.*).
 */
class SignatureManagerTest {
    private val content = "{\"entries\": []}".toByteArray()
    private val signerCertificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(File("stubs/servers/feed-signer.crt").inputStream()) as X509Certificate
    /**
     * The cast to PrivateKeyInfo needs an unencrypted PKCS#8 PEM key, since PEMParser yields other
     * types for other PEM forms.
     */
    private val signerKey: PrivateKey = PEMParser(File("stubs/servers/feed-signer.key").reader()).use {
        JcaPEMKeyConverter().getPrivateKey(it.readObject() as org.bouncycastle.asn1.pkcs.PrivateKeyInfo)
    }

    private fun signed(algorithm: String?, key: PrivateKey = signerKey, certificate: X509Certificate = signerCertificate): ByteArray {
        val generator = CMSSignedDataGenerator()
        // A null algorithm adds no signer info, leaving only the content and the certificate.
        if (algorithm != null) {
            val digests = JcaDigestCalculatorProviderBuilder().build()
            generator.addSignerInfoGenerator(
                JcaSignerInfoGeneratorBuilder(digests).build(JcaContentSignerBuilder(algorithm).build(key), certificate)
            )
        }
        generator.addCertificates(JcaCertStore(listOf(certificate)))
        // true encapsulates the content inside the signed data.
        return generator.generate(CMSProcessableByteArray(content), true).encoded
    }

    /**
     * The consumer reads every byte of the content stream it is given.
     */
    private fun verify(data: ByteArray) = SignatureManager().consumeAndVerify(data.inputStream()) { it.readBytes() }

    @Test
    fun `signatures outside the SHA-256 and stronger list are refused even from the project's signer`() {
        // Checked by message: the refusal text must mention not whitelisted.
        assertContains(assertFails { verify(signed("SHA1withRSA")) }.message.orEmpty(), "not whitelisted")
    }

    @Test
    fun `content without any signer is refused`() {
        assertContains(assertFails { verify(signed(null)) }.message.orEmpty(), "not signed")
    }

    @Test
    fun `a signer whose certificate the project CA did not issue is refused`() {
        // A new RSA key and a self-signed certificate, with issuer equal to subject, valid from a
        // minute ago to an hour ahead, so only the missing chain to the project CA can fail it.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val name = X500Name("CN=Toolbox feed test signer")
        val now = System.currentTimeMillis()
        val selfSigned = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 60_000), Date(now + 3_600_000), name, keys.public)
                .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
        )
        assertFailsWith<CertPathBuilderException> { verify(signed("SHA256withRSA", keys.private, selfSigned)) }
    }

    @Test
    fun `data that is not CMS is refused`() {
        // Raw JSON bytes are not CMS and end in ResultException.
        assertFailsWith<ResultException> { verify(content) }
    }
}
