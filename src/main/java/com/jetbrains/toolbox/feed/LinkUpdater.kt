/*
 * Redirects feed and download URLs through an enterprise server when both a machine config and a
 * signed-in enterprise account exist. Both overloads read the current config and account at call
 * time, share the same exclusion check and differ only in the server endpoint and in what they
 * return: a new FeedLocation, or a copy of the feed item with its package URL and authenticator
 * replaced.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.datamodel.ApplicationPackage
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

class LinkUpdater(private val enterpriseConfigManager: EnterpriseConfigManager, private val accountManager: AccountManager) {
  /**
   * Matched with endsWith on the host, so subdomains of these hosts are also left unchanged.
   */
  private val excludedUrls = listOf("secure.feed.toolbox.app", "labs.intellij.net", "temporary-files-cache.labs.jb.gg")

  fun updateIfNeeded(location: FeedLocation): FeedLocation {
    val originalUrl = location.url.toHttpUrl()
    val config = enterpriseConfigManager.solidConfig.value
    val authState = accountManager.enterprise.activeAccount.value

    if (shouldNotBeUpdated(config, authState, originalUrl)) {
      return location
    }

    // config is non-null here because shouldNotBeUpdated returned false.
    val downloadUrl = getEnterpriseDownloadUrl(originalUrl, "api/toolbox/feeds", config!!)
    return FeedLocation(downloadUrl, Authenticator.enterprise)
  }

  fun updateIfNeeded(item: RemoteFeedItem): RemoteFeedItem {
    val originalUrl = item.`package`.url.toHttpUrl()
    val config = enterpriseConfigManager.solidConfig.value
    val authState = accountManager.enterprise.activeAccount.value

    if (shouldNotBeUpdated(config, authState, originalUrl)) {
      return item
    }

    val downloadUrl = getEnterpriseDownloadUrl(originalUrl, "api/toolbox/downloads", config!!)
    return item.copy(`package` = item.`package`.copy(url = downloadUrl, auth = Authenticator.enterprise))
  }

  private fun shouldNotBeUpdated(
    config: TbeMachineConfig?,
    authState: ToolboxEnterpriseAccount?,
    originalUrl: HttpUrl,
  ): Boolean {
    return authState == null || config == null || excludedUrls.any { originalUrl.host.endsWith(it) }
  }

  private fun getEnterpriseDownloadUrl(
    url: HttpUrl,
    tbeEndpoint: String,
    config: TbeMachineConfig,
  ): String {
    val segments = url.pathSegments.joinToString("/")
    // The original host becomes a path segment, e.g. host h with path a/b and query x=1 gives
    // tbeServerUrl/api/toolbox/feeds/h/a/b?x=1.
    val path = config.tbeServerUrl + "/" + tbeEndpoint + "/" + url.host + "/" + segments
    return queryParamsString(url)?.let { path + it } ?: path
  }

  private fun queryParamsString(url: HttpUrl): String? {
    // Returns null when there are no parameters; repeated names collapse into one comma-joined
    // entry (a=1&a=2 becomes a=1,2), and a name with only null values, as in a bare ?flag, is
    // written without =.
    val queryString = url.queryParameterNames
      .takeIf {
        it.isNotEmpty()
      }
      ?.associateWith { queryParam ->
        url.queryParameterValues(queryParam)
      }
      ?.map { (name, values) ->
        if (values.filterNotNull().isEmpty()) name else "$name=${values.joinToString(",")}"
      }
      ?.joinToString(separator = "&", prefix = "?")
    return queryString
  }

}
