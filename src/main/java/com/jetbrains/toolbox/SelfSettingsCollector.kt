/*
 * Rechecks update status on each emitted SelfSettings value; the value itself is ignored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

class SelfSettingsCollector(private val updateManager: UpdateManagerImpl) : FlowCollector<SelfSettings> {
    override suspend fun emit(value: SelfSettings) {
        updateManager.checkUpdateStatus()
    }
}
