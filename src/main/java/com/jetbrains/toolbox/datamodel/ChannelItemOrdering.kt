package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * One entry of a channel's open-item ordering: the directory of the build to list first.
 */
@Serializable
data class ChannelItemOrdering(val path: String)
