/*
 * Keeps the analytics enabled state in step with each emitted SelfSettings value, calling enable
 * only when the flag actually differs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

internal class StatisticsSettingsCollector(private val manager: StatisticsManagerImpl): FlowCollector<SelfSettings> {
  override suspend fun emit(value: SelfSettings) {
    val isEnabled = value.statistics.enabled
    if (manager.jetBrainsAnalytics.enabled != isEnabled)
      manager.jetBrainsAnalytics.enable(isEnabled)
  }
}
