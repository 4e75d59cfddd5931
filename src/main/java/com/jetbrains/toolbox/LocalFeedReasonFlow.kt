/*
 * Turns any flow into a ModelUpdateReason flow: collecting it runs the upstream through
 * LocalFeedReasonCollector, one reason per upstream value.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocalFeedReasonFlow constructor(private val upstream: Flow<Any?>) :
  Flow<ModelUpdateReason> {

  override suspend fun collect(collector: FlowCollector<ModelUpdateReason>) {
    upstream.collect(LocalFeedReasonCollector(collector))
  }
}
