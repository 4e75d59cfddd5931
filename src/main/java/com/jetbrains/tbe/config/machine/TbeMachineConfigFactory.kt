/*
 * Converts machine configuration between JSON bytes and a TbeMachineConfig. Reading decodes the
 * JSON into a serializable model with one lazily built parser and turns each PEM string into an
 * X509Certificate through TbeMachineConfigCertificates. Writing copies the config's fields back
 * into that model and turns each certificate back into PEM text with the same parser.
 */
package com.jetbrains.tbe.config.machine

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TbeMachineConfigFactory {
  fun fromConfigLocation(configFile: Path): TbeMachineConfig {
    val data = try {
      Files.readAllBytes(configFile)
    }
    catch (t: Exception) {
      // Any read error becomes an IllegalArgumentException that carries the path and the cause's
      // message.
      throw IllegalArgumentException("Failed to read TBE Machine configuration from $configFile. ${t.message}", t)
    }
    return fromConfigData(data)
  }

  private val parser: Json by lazy { createParser() }

  private fun createParser() = Json {
    // Extra JSON keys are skipped rather than failing the parse.
    ignoreUnknownKeys = true
    prettyPrint = true
  }

  fun fromConfigData(data: ByteArray): TbeMachineConfig {
    try {
      // The bytes are decoded as UTF-8, and a missing tbeServerUrl or companyName fails, since
      // neither has a default.
      val model: TbeMachineConfigData = parser.decodeFromString(String(data))
      // Each PEM entry is passed with its list position, starting at 0.
      val certificates = model.httpsTrustStorePem
        .mapIndexed { index, it ->
          TbeMachineConfigCertificates.loadCertificate(index, it)
        }
      return TbeMachineConfigImpl(model, certificates)
    }
    catch (t: Throwable) {
      throw IllegalArgumentException("Failed to parse TBE Machine configuration file. ${t.message}", t)
    }
  }

  fun toConfigData(config: TbeMachineConfig): ByteArray {
    val data = TbeMachineConfigData(
      tbeServerUrl = config.tbeServerUrl,
      companyName = config.companyName,
      companyLogoUrl = config.companyLogoUrl,
      httpsTrustStorePem = config.httpsTrustStore.map {
        TbeMachineConfigCertificates.saveCertificatePem(it)
      },
      overriddenAuthorization = config.overriddenAuthorization,
    )
    return parser.encodeToString(data).toByteArray()
  }

  val intelliJvmOpt: String get() = "jetbrains.tbe.trust"

  private class TbeMachineConfigImpl(
    private val data: TbeMachineConfigData,
    certificates: List<X509Certificate>,
  ) : TbeMachineConfig {
    /**
     * These four properties read straight through to the decoded model.
     */
    override val tbeServerUrl: String by data::tbeServerUrl
    override val companyName: String by data::companyName
    override val companyLogoUrl: String? by data::companyLogoUrl
    override val overriddenAuthorization: String? by data::overriddenAuthorization
    override val httpsTrustStore: List<X509Certificate> = certificates

    override fun toString(): String {
      // Only the server URL and company name are shown, so the authorization value and
      // certificates stay out of the text.
      return "TbeMachineConfig(tbeServerUrl='$tbeServerUrl', companyName='$companyName')"
    }
  }

  @Serializable
  private data class TbeMachineConfigData(
    val tbeServerUrl: String,
    val companyName: String,
    val companyLogoUrl: String? = null,
    val httpsTrustStorePem: List<String> = listOf(),
    val overriddenAuthorization: String? = null,
  )
}
