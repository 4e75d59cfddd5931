/*
 * Pairs the next update to apply, possibly null, with the `UpdateInfo` model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem

data class UpdateManagerDecision(
    private val isAutoUpdateEnabled: Boolean,
    val nextUpdate: RemoteFeedItem?,
    val model: UpdateInfo
)
