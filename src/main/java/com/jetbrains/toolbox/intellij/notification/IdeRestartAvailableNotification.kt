/*
 * Restart offer for an installed IDE, holding the feed item to run and the payload shown with it.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

class IdeRestartAvailableNotification(ideItem: LocalFeedItem, val actual: RemoteFeedItem, val payload: NotificationPayload) : IdeNotification(ideItem) {
  override fun toString(): String {
  return "IntelliJRestartAvailableNotification(${ideItem.toDebugMessage()})"
}

  /**
   * Also compares payloads; hashCode stays the base one, so equal objects still hash alike.
   */
  override fun equals(other: Any?) =
    super.equals(other) &&
            (other as? IdeRestartAvailableNotification)?.payload == this.payload

  override fun hashCode() = super.hashCode()

}
