/*
 * Holds one parsed application feed: generation time, included feed locations, feed items,
 * services, patches, properties and the poUrls map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ParsedApplicationFeedJSON(
  val feedGenerationTime: String,
  val includedFeeds: List<FeedLocation>,
  val feedItems: List<RemoteFeedItem>,
  val services: List<ServiceInfo>,
  val patches: List<RemotePatchItem>,
  val properties: FeedProperties,
  val poUrls: Map<String, String>
)
