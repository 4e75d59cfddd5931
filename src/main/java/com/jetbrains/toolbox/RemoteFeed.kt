/*
 * Immutable snapshot of one feed load: application items, patch items, services and the poUrls
 * string map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class RemoteFeed(
    val items: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val services: List<ServiceInfo>,
    val poUrls: Map<String, String>
)
