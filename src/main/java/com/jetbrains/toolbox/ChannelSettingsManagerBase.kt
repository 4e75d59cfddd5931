/*
 * Stores settings per channel; the item overloads and updateSettings all route through the two
 * abstract channel methods that implementers supply.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings

interface ChannelSettingsManagerBase {

  suspend fun loadChannelSettings(item: LocalFeedItem): ChannelSettings? {
    return loadChannelSettings(item.channel)
  }

  suspend fun saveChannelSettings(item: LocalFeedItem, settings: ChannelSettings?) {
    saveChannelSettings(item.channel, settings)
  }

  suspend fun loadChannelSettings(channel: LocalChannel): ChannelSettings?

  suspend fun saveChannelSettings(channel: LocalChannel, settings: ChannelSettings?)

  suspend fun updateSettings(channel: LocalChannel, update: (ChannelSettings) -> Unit) {
    // With nothing stored, the update edits a fresh ChannelSettings, which is then saved.
    val channelSettings: ChannelSettings = loadChannelSettings(channel) ?: ChannelSettings()
    update(channelSettings)
    saveChannelSettings(channel, channelSettings)
  }

}
