/*
 * Value object for one local application channel: its directory, application type, channel id, and
 * flags for the detected and installing states.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import java.io.File

data class LocalChannel(val isDetected: Boolean,
                   val channelDirectory: File,
                   val applicationType: String,
                   val channelId: String,
                   val isInstalling: Boolean) {
  override fun toString(): String = "Channel: $channelDirectory"

  /**
   * Reduces the channel to its application type and channel id.
   */
  fun toApplicationIdAndChannel() = ApplicationIdAndChannel(applicationType, channelId)
}
