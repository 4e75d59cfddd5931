/*
 * Moves X.509 certificates between java.security objects and PEM text using Bouncy Castle.
 * saveCertificatePem writes one certificate into a string. loadCertificate reverses this in three
 * guarded stages: PEM parsing, conversion to a JCA certificate, and a validity-period check. Each
 * failure becomes an IllegalArgumentException that carries the caller's index, so a bad entry in a
 * list can be located.
 */
package com.jetbrains.tbe.config.machine

import java.io.StringReader
import java.io.StringWriter
import java.security.cert.X509Certificate
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

object TbeMachineConfigCertificates {

    fun saveCertificatePem(certificate: X509Certificate): String {
        val stringWriter = StringWriter()
        // use closes the writer, which flushes the buffered PEM text into stringWriter before it
        // is read.
        JcaPEMWriter(stringWriter).use {
            it.writeObject(certificate)
        }
        return stringWriter.toString()
    }

    /**
     * Loads certificate from PEM-encoded string
     *
     * @throws IllegalArgumentException when failed to load the certificate or the certificate is not valid (e.g. expired)
     */
    fun loadCertificate(index: Int, pem: String): X509Certificate {
        // Only the first PEM object is read. Empty input or a non-certificate object such as a key
        // fails the cast, and the catch reports it.
        val x509CertificateHolder = try {
            PEMParser(StringReader(pem)).readObject() as X509CertificateHolder
        } catch (t: Exception) {
            // Only the first 40 characters of the input are quoted, which keeps the message short.
            throw IllegalArgumentException(
                "Failed to parse certificate block at index $index. ${t.message}. PEM encoded certificate is expected, but was: ${
                    pem.take(
                        40
                    )
                }",
                t
            )
        }
        val certificate = try {
            JcaX509CertificateConverter().getCertificate(x509CertificateHolder)
        } catch (t: Exception) {
            throw IllegalArgumentException("Failed to load certificate at index $index. ${t.message}", t)
        }
        try {
            // This compares against the current time, so both expired and not-yet-valid
            // certificates are rejected.
            certificate.checkValidity()
        } catch (t: Exception) {
            throw IllegalArgumentException("Certificate is no longer valid at index $index. ${t.message}", t)
        }
        return certificate
    }
}
