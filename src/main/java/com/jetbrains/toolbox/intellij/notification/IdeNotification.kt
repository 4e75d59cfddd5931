package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.LocalFeedItem

/**
 * Channel, name and build of the item, used by notification toString output.
 */
internal fun LocalFeedItem.toDebugMessage() =
    "${this.channelId} - ${this.feedItem.name} - ${this.feedItem.build}"
