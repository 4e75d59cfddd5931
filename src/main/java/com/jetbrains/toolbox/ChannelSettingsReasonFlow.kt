/*
 * Turns any flow into a ModelUpdateReason flow: collecting it collects the upstream through
 * ChannelSettingsReasonCollector, giving one reason per upstream value.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChannelSettingsReasonFlow constructor(private val upstream: Flow<Any?>) :
  Flow<ModelUpdateReason> {

  override suspend fun collect(collector: FlowCollector<ModelUpdateReason>) {
    upstream.collect(ChannelSettingsReasonCollector(collector))
  }
}
