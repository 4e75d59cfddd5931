/*
 * A serializable set of filtered tools that makes up a feed filter.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class FeedFilter(val tools: List<FilteredTool>)
