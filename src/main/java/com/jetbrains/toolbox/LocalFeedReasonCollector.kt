/*
 * Forwards each collected value downstream as LOCAL_FEED_UPDATED, discarding the value, so any
 * emission signals a local feed change.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector

class LocalFeedReasonCollector constructor(private val downstream: FlowCollector<ModelUpdateReason>) : FlowCollector<Any?> {

  override suspend fun emit(value: Any?) {
    downstream.emit(ModelUpdateReason.LOCAL_FEED_UPDATED)
  }
}
