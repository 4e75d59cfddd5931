/*
 * Gives each installed build whose feed item carries an authenticated plugins URL its own handler
 * on one shared local HTTP proxy, and returns the local URL of that build's plugins XML. A
 * collector on the local items flow registers builds as they appear, and lookups register on
 * demand. Both paths go through one synchronized map, so each key gets a handler only once.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.IntelliJAuthenticatedPluginsRepoInfo
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.manager.DownloadManager

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

class IntelliJPluginsProxyImpl(private val localApplications: LocalApplications,
                               private val accountManager: AccountManager,
                               private val settings: SettingsManagerImpl,
                               private val downloadManager: DownloadManager) : IntelliJPluginsProxy {

  private class ProxyFeedInfoImpl(
    override val localPluginsUrl: String,
    private val context: PluginsProxy.Handler,
    override val feedItem: IntelliJAuthenticatedPluginsRepoInfo
  ) : IntelliJPluginsProxyInfo {

    override fun toString(): String = "ProxyFeedInfo($context)"
  }

  // Remembers the port the proxy ends up listening on
  private val httpServer = PluginsProxy(settings.settings.value.intellijPluginsPort) { _, port ->
    settings.settings.update { it.copy(intellijPluginsPort = port) }
  }
  /**
   * Keyed by application type, channel id and build; nothing removes entries, so a handler stays
   * registered for the life of this object.
   */
  private val itemToPluginsUrl = linkedMapOf<String, ProxyFeedInfoImpl>()

  init {
    localApplications.launch {
      // Each emitted list is scanned, and builds without an authenticated plugins URL are skipped.
      localApplications.localItems.collectLatest {
        updatePendingHttpServers(it)
      }
    }
  }

  override fun resolveLocalPlugins(item: LocalFeedItem): IntelliJPluginsProxyInfo? =
    registerItemOrGet(item)

  private fun updatePendingHttpServers(localItems: List<LocalFeedItem>) {
    localItems
      .mapNotNull { item ->
        item.feedItem.intelliJPlatform
          ?.toolboxAuthenticatedPluginsUrl
          ?.let { item to it }
      }
      .takeIf { it.isNotEmpty() }
      ?.forEach { (item, _) ->
        registerItemOrGet(item)
      }
  }

  private fun registerItemOrGet(item: LocalFeedItem): ProxyFeedInfoImpl? {
    val plugins = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return null
    // For example, type A, channel 5 and build 233.1 give the key A-5-233.1, so the same build on
    // another channel gets its own handler.
    val key = "${item.channel.applicationType}-${item.channel.channelId}-${item.build}"
    return synchronized(itemToPluginsUrl) {
      itemToPluginsUrl.getOrPut(key) {
        val context = httpServer.resisterHandler(
          key,
          plugins.baseUrl
        ) {
          // Supplies the authorization header: null when the repo declares no auth, otherwise it
          // blocks the calling thread to fetch a token inside a download session, and throws if
          // none can be had.
          plugins.auth?.let { auth ->
            runBlocking {
              withContext(downloadManager.createSession()) {
                auth.getTokenOrThrow(accountManager).authorizationHeader
              }
            }
          }
        }

        ProxyFeedInfoImpl(
          context.makeRelativeUrl(plugins.pluginsXmlRelativePath),
          context,
          plugins,
        )
      }
    }.also {
      // Runs on every call, including repeat lookups of a key that is already registered.
      Logger.info("Registered IntelliJ Feed proxy: $it")
    }
  }
}
