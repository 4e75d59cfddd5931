/*
 * Loads an enterprise machine config at construction and publishes it through a state flow,
 * preferring an admin-level file in the system data directory over a per-user file. Whichever
 * config is found has its certificates registered with the certificate manager before construction
 * finishes. Without an admin config, a config accepted from a link replaces the current one and
 * its raw bytes are saved as the user file, while leaving the organization deletes that file and
 * clears the state. An admin config blocks both operations, and configPath reports the file behind
 * the current state.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.tbe.config.machine.TbeMachineConfigFactory
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.CertificateManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div

import java.io.File
import java.security.cert.X509Certificate

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.tinylog.kotlin.Logger

class EnterpriseConfigManagerImpl(
  private val certificateManager: CertificateManager,
  val userConfigPath: File = StandardPaths.appLocalDataLocationFile / "enterprise-config.json",
) : EnterpriseConfigManager {
  /**
   * SupervisorJob keeps a failing child coroutine, such as the file write launched from
   * acceptConfigFromLink, from cancelling the whole scope.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

  private val adminConfigPath: File = StandardPaths.systemAppDataFile / "enterprise-config.json"

  private val _solidConfig: MutableStateFlow<TbeMachineConfig?>
  override val solidConfig: StateFlow<TbeMachineConfig?> get() = _solidConfig.asStateFlow()
  override val hasAdminLevelConfig: Boolean

  init {
    val adminConfig = tryReadAdminConfig()
    // The user file is read only when no admin config was found, so an admin config wins even when
    // both files exist.
    val userConfig = if (adminConfig == null) tryReadUserConfig() else null

    val config = adminConfig ?: userConfig
    _solidConfig = MutableStateFlow(config)

    // Set once here and never changed, so when true, acceptConfigFromLink and leaveOrganization
    // stay no-ops for this object's lifetime.
    hasAdminLevelConfig = adminConfig != null

    if (config != null) {
      // Blocks the constructing thread so the certificates are registered before the constructor
      // returns.
      runBlocking {
        certificateManager.addEnterpriseCertificates(config)
      }
    }
  }

  private fun tryReadAdminConfig(): TbeMachineConfig? {
    if (Build.isSNAPSHOT) {
      // Snapshot builds may point at a debug server through TBE_DEBUG_HOST instead of the admin config file
      System.getenv("TBE_DEBUG_HOST")?.takeIf { it.isNotBlank() }?.let {
        Logger.error("Using TBE DEBUG MODE")
        // This synthetic config counts as admin-level, so hasAdminLevelConfig becomes true and any
        // user file is ignored.
        return object : TbeMachineConfig {
          override val httpsTrustStore = emptyList<X509Certificate>()
          override val overriddenAuthorization: String? = null
          override val companyName = "TBE Debug"
          override val companyLogoUrl: String? = null
          override val tbeServerUrl = it
        }
      }
    }

    // can either be admin-provisioned or user-provisioned
    if (!adminConfigPath.exists()) {
      return null
    }

    Logger.info("Found an admin enterprise config at $adminConfigPath")
    // Returning null here makes the constructor fall back to the user config.
    if (!adminConfigPath.canRead()) {
      Logger.warn("The admin enterprise config at $adminConfigPath is not user-readable, skipping")
      return null
    }

    // A user-writable admin file is still used; only a warning is logged.
    if (adminConfigPath.canWrite()) Logger.warn("The admin enterprise config at $adminConfigPath is user-writable")

    return tryReadConfigFromFile(adminConfigPath)?.also {
      Logger.info("Enabling the admin enterprise config at $adminConfigPath")
    }
  }

  private fun tryReadUserConfig(): TbeMachineConfig? {
    if (!userConfigPath.exists()) {
      return null
    }

    Logger.info("Found a user enterprise config at $userConfigPath")
    if (!userConfigPath.canRead()) {
      Logger.warn("The user enterprise config at $userConfigPath is not user-readable, skipping")
      return null
    }

    return tryReadConfigFromFile(userConfigPath)?.also {
      Logger.info("Enabling the user enterprise config at $userConfigPath")
    }
  }

  /**
   * Any parse exception becomes null, so a malformed file is treated like a missing one; the
   * exception itself is not logged.
   */
  private fun tryReadConfigFromFile(file: File) = try {
    TbeMachineConfigFactory.fromConfigLocation(file.toPath())
  } catch (e: Exception) {
    Logger.warn("Couldn't parse the enterprise config at $file")
    null
  }

  override suspend fun acceptConfigFromLink(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    if (hasAdminLevelConfig) {
      Logger.warn("Accepting a user enterprise config has no effect due to the presence of the admin config at $adminConfigPath")
      return
    }

    Logger.info("Accepted a new user enterprise config")
    // Certificates and state change before the write check, so the new config takes effect in
    // memory even when it can't be saved.
    certificateManager.addEnterpriseCertificates(newConfig.config)
    _solidConfig.value = newConfig.config
    if (userConfigPath.exists() && !userConfigPath.canWrite()) {
      Logger.error("The user enterprise config file at $userConfigPath exists and is not writeable, can't save the config!")
      return
    }
    // join suspends the caller until the write job finishes.
    val job = launch(Dispatchers.IO) {
      acceptConfigFromLinkImpl(newConfig)
    }
    job.join()
  }

  /**
   * Saves the accepted config as the user config, as it was downloaded.
   */
  private fun acceptConfigFromLinkImpl(newConfig: ToolboxEnterpriseMachineConfigSuggestion) {
    // Creates missing parent directories on first save; writeBytes overwrites any existing user
    // file.
    userConfigPath.parentFile?.mkdirs()
    userConfigPath.writeBytes(newConfig.rawData)
  }

  override suspend fun leaveOrganization() {
    if (hasAdminLevelConfig) {
      Logger.error("Cannot leave organization when using admin config from $adminConfigPath")
      return
    }

    Logger.info("Leaving organization ${_solidConfig.value?.tbeServerUrl}")

    // The result of delete is ignored; the certificates and state are reset either way.
    userConfigPath.delete()
    certificateManager.addEnterpriseCertificates(null)
    _solidConfig.value = null
  }

  /**
   * No config gives null; an admin or debug config gives adminConfigPath; an accepted or loaded
   * user config gives userConfigPath, even if saving it failed.
   */
  override val configPath: File?
    get() = if (_solidConfig.value == null)
              null
            else if (hasAdminLevelConfig)
              adminConfigPath
            else
              userConfigPath
}
