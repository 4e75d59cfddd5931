/*
 * Forwards each collected value downstream as CHANNEL_SETTINGS_UPDATED, ignoring the value itself,
 * so any emission signals a settings change.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector

class ChannelSettingsReasonCollector constructor(private val downstream: FlowCollector<ModelUpdateReason>) : FlowCollector<Any?> {

  override suspend fun emit(value: Any?) {
    downstream.emit(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
  }
}
