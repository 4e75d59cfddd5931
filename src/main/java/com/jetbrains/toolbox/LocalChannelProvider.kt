/*
 * Contract for building LocalChannel values and asking whether a channel is currently installing.
 */
package com.jetbrains.toolbox

import java.io.File

interface LocalChannelProvider {

  fun getChannel(channelDirectory: File,
                 applicationType: String,
                 channelId: String,
                 detected: Boolean): LocalChannel

  fun isInstalling(channel: LocalChannel): Boolean

}
