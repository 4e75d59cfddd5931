/*
 * Bundles a feed download's results: feed items, services, patch items and a poUrls string map,
 * with the feed properties kept private.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ApplicationFeedDownloaderResult(
  public val feedItems: List<RemoteFeedItem>,
  public val services: List<ServiceInfo>,
  public val patchItems: List<RemotePatchItem>,
  private val properties: FeedProperties,
  public val poUrls: Map<String, String>)
