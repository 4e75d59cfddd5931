package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.LocalFeedItem

/**
 * Channel, name and build of the item, used by notification toString output.
 */
internal fun LocalFeedItem.toDebugMessage() =
    "${this.channelId} - ${this.feedItem.name} - ${this.feedItem.build}"

/**
 * Something to offer a running IDE. Notifications of the same kind for the same installed build
 * are equal, and [stateKey] names the build, so one notification per build is shown at a time.
 */
abstract class IdeNotification(val ideItem: LocalFeedItem) {
    val stateKey: String
        get() = ideItem.installDir

    override fun equals(other: Any?): Boolean =
        other != null && other::class == this::class && (other as IdeNotification).ideItem == ideItem

    override fun hashCode(): Int = ideItem.hashCode()

    override fun toString(): String = "${this::class.simpleName}(${ideItem.toDebugMessage()})"
}
