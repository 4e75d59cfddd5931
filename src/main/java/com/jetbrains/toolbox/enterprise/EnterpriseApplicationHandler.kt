/*
 * Keeps enterprise settings applied to locally installed IntelliJ-platform tools. Two collectors
 * started at construction re-apply the configuration to each channel's active item: one when the
 * machine config changes and one on update checks. The install, change and refresh hooks configure
 * a single item. With a config and config path present, configuring first sets predefined VM
 * options. Then, inside a download session, it fetches that tool's settings from the enterprise
 * server with a token and hands them to the VM option and plugin managers. Without a config or
 * path, it strips the enterprise VM options and clears the channel's enterprise settings.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsHistoryHolder
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.getHttpClient
import com.jetbrains.toolbox.await
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.tinylog.kotlin.Logger
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlin.io.readText
import kotlin.io.use

class EnterpriseApplicationHandler(
  private val downloadManager: DownloadManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val accountManager: AccountManager,
  private val pendingActions: ApplicationPendingActions,
  private val channelSettingsManager: ChannelSettingsManager,
  private val locals: LocalApplications,
  private val history: LocalApplicationsHistoryHolder,
  internal val enterpriseVmOptionsManager: EnterpriseVmOptionsManager,
  internal val enterprisePluginManager: EnterprisePluginManager,
  applicationRefresher: ApplicationsRefresher,
) :
  ApplicationHandler() {
  /**
   * ignoreUnknownKeys lets server responses carrying extra fields still decode into the request
   * and response models.
   */
  private val json = Json { ignoreUnknownKeys = true }

  init {
    // Re-apply the enterprise configuration whenever the machine config changes
    enterpriseConfigManager.launch {
      enterpriseConfigManager.solidConfig.collect {
        // The list refresh below is scheduled even when updateEnterpriseForAllTools returns early,
        // for example after the config becomes null.
        updateEnterpriseForAllTools()
        applicationRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
      }
    }
    // Each check for updates also re-applies the enterprise configuration to all tools
    enterpriseConfigManager.launch {
      applicationRefresher.checkingForUpdates.collect(EnterpriseApplicationHandlerCollector(this@EnterpriseApplicationHandler))
    }
  }

  override val name: String get() {
    return "Enterprise Application Handler"
  }

  /**
   * Returns silently if the config or config path is missing, or if no enterprise account arrives
   * within 30 seconds (withTimeoutOrNull yields null on timeout).
   */
  internal suspend fun updateEnterpriseForAllTools() {
    val config = enterpriseConfigManager.solidConfig.value ?: return
    val configPath = enterpriseConfigManager.configPath ?: return
    val enterpriseAccountProvider = accountManager.enterprise
    val enterpriseAccount =
      withTimeoutOrNull(30000) { enterpriseAccountProvider.enterpriseAccount() } ?: return

    // Takes one active item per channel from its history, keeping only non-detected
    // IntelliJ-platform items; two builds on channel A and one on channel B give at most two
    // targets.
    val targetItems =
      locals.localItems.value.groupBy { it.channel }.map { (channel, items) ->
        history.getHistory(channel).getActiveItem(items)
      }.filter { it.feedItem.intelliJPlatform != null && !it.isDetected }

    for (item in targetItems) {
      // If subscribe returns null the item is skipped; otherwise use closes the progress once
      // enabling finishes or throws.
      pendingActions.subscribe(
        item,
        i18n.tr("Updating configuration"),
        ActionProgress.ProgressType.HIDDEN,
      )?.use { progress ->

        enableEnterprise(item, progress, config, configPath, false) {
          enterpriseToken(
            enterpriseAccountProvider,
            enterpriseAccount,
          )
        }
      }
    }
  }

  override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
    configureItem(item, progress)
  }

  override suspend fun onApplicationChanged(
    item: LocalFeedItem,
    previous: LocalFeedItem,
    progress: ActionProgress,
  ) {
    // Only configures when a config exists, and passes true to force plugin updates; with no
    // config, disableEnterprise is not reached from this hook.
    if (enterpriseConfigManager.solidConfig.value != null) {
      configureItem(item, progress, true)
    }
  }

  override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
    if (progress != null) {
      configureItem(item, progress)
    } else {
      pendingActions.subscribe(
        item,
        i18n.tr("Updating configuration"),
        ActionProgress.ProgressType.HIDDEN,
      )?.use { newProgress -> configureItem(item, newProgress) }
    }
  }

  private suspend fun configureItem(
    item: LocalFeedItem,
    progress: ActionProgress,
    isForcePluginUpdate: Boolean = false,
  ) {
    // Detected items and non-IntelliJ-platform items are neither enabled nor disabled.
    if (item.isDetected || item.feedItem.intelliJPlatform == null) return
    val config = enterpriseConfigManager.solidConfig.value
    val configPath = enterpriseConfigManager.configPath
    val enterpriseAccountProvider = accountManager.enterprise
    // Takes the first account already listed instead of waiting like updateEnterpriseForAllTools;
    // with none, the item is left untouched, not disabled.
    val enterpriseAccount = enterpriseAccountProvider.accounts.value.firstOrNull()
    if (config != null && configPath != null) {
      if (enterpriseAccount == null) return
      enableEnterprise(item, progress, config, configPath, isForcePluginUpdate) {
        enterpriseToken(
          enterpriseAccountProvider,
          enterpriseAccount,
        )
      }
    } else {
      disableEnterprise(item)
    }
  }

  private suspend fun enableEnterprise(
    item: LocalFeedItem,
    progress: ActionProgress,
    config: TbeMachineConfig,
    configPath: File,
    isForcePluginUpdate: Boolean,
    enterpriseToken: suspend () -> String?,
  ) {
    // Predefined VM options are set before any token or network step, so they stay applied even if
    // those later fail.
    enterpriseVmOptionsManager.setPredefinedVmOptions(item, configPath)

    // The session joins the coroutine context, which is where getToolOptions reads its HTTP client
    // from.
    withContext(downloadManager.createSession()) {
      enableEnterpriseSession(
        enterpriseToken,
        item,
        this@EnterpriseApplicationHandler,
        config,
        progress,
        isForcePluginUpdate,
      )
    }
  }

  private suspend fun disableEnterprise(item: LocalFeedItem) {
    enterpriseVmOptionsManager.removePredefinedVmOptions(item)
    // Enterprise fields are nulled, but the installed plugin list becomes an empty list rather
    // than null.
    channelSettingsManager.updateSettings(item.channel) {
      it.enterpriseVmOptions = null
      it.enterpriseDisabledPluginIds = null
      it.enterpriseNotDisabledPluginIds = null
      it.enterpriseInstalledPlugins = emptyList()
    }
  }

  internal suspend fun getToolOptions(
    config: TbeMachineConfig,
    token: String,
    item: LocalFeedItem,
  ): EnterpriseSettingsResponse.Tool? {
    // Any exception from building, sending or decoding is logged and turns into null.
    try {
      val reqData =
        EnterpriseSettingsRequest(
          tools =
            listOf(
              AppTypeAndBuild(
                appType = item.applicationType,
                build = item.build,
              )
            )
        )
      val request =
        Request.Builder()
          .post(
            json
              .encodeToString(EnterpriseSettingsRequest.serializer(), reqData)
              .toRequestBody("application/json".toMediaType())
          )
          .url("${config.tbeServerUrl}/api/tools/settings")
          .header("User-Agent", Build.userAgent)
          .header("Authorization", token)
          .build()
      // Suspends until the call completes; the response is closed by the use blocks below.
      val response = coroutineContext.getHttpClient().newCall(request).await()

      if (response.isSuccessful) {
        val settings =
          response.use { r ->
            r.body
              ?.use {
                json.decodeFromString(
                  EnterpriseSettingsResponse.serializer(),
                  it.charStream().use { it.readText() },
                )
              }
              ?: EnterpriseSettingsResponse(emptyList())
          }
        // Both app type and build must match the requested item, so settings for other builds give
        // null.
        return settings.tools.firstOrNull { it.appType == item.applicationType && it.build == item.build }
      } else {
        // A non-successful response has its body read only for logging, and null is returned.
        response.use { r ->
          val message = r.body?.use { b -> b.charStream().use { it.readText() } }
          Logger.info("Retrieving enterprise options failed with code ${r.code} and message $message")
        }
        return null
      }
    } catch (e: Exception) {
      Logger.warn("Failed to retrieve enterprise options. ${e.message}")
      return null
    }
  }
}

/**
 * Applies the organization's settings for [item]: its VM options, disabled plugins and required
 * plugins, all read with one token from the enterprise server.
 */
private suspend fun enableEnterpriseSession(
  enterpriseToken: suspend () -> String?,
  item: LocalFeedItem,
  handler: EnterpriseApplicationHandler,
  config: TbeMachineConfig,
  progress: ActionProgress,
  isForcePluginUpdate: Boolean,
) {
  // Without a token nothing more is applied, though the predefined VM options set earlier remain.
  val token = enterpriseToken() ?: return
  // options may be null after a failed request, and it is still passed to each manager below.
  val options = handler.getToolOptions(config, token, item)
  handler.enterpriseVmOptionsManager.updateVmOptionsIfRequired(item, options)
  handler.enterprisePluginManager.updateEnterpriseDisabledPluginsIfRequired(item, options)
  // The lambda returns the token already fetched, so the plugin step reuses it instead of
  // requesting another.
  handler.enterprisePluginManager.updateRequiredEnterprisePlugins(options, item, progress, config, isForcePluginUpdate) { token }
}
