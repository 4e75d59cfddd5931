/*
 * Collects update-check statuses. For each status emitted, it logs the status's reason and then
 * asks the enterprise handler to update all tools.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

internal class EnterpriseApplicationHandlerCollector(private val handler: EnterpriseApplicationHandler) :
  FlowCollector<CheckingForUpdatesStatus> {
  override suspend fun emit(value: CheckingForUpdatesStatus) {
    Logger.info("Update of Enterprise VMOptions was initiated, reason: ${value.reason}")
    handler.updateEnterpriseForAllTools()
  }
}
