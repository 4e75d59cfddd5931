/*
 * Suspend callback run with an application model that logs performance, reports local tool
 * statuses and flags Fleet availability.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.Fus

internal class FleetAvailabilityLogger(
    private val manager: ApplicationManagerImpl
) : suspend (ApplicationManagerModel) -> Unit {
    override suspend fun invoke(model: ApplicationManagerModel) {
        manager.statisticsManager.logPerformance()
        manager.statisticsManager.reportToolStatuses(model.localEntries)
        // Exact, case-sensitive match on the type string; one matching remote entry is enough.
        if (model.remoteEntries.any { it.applicationType == "Fleet" }) {
            manager.statisticsManager.logger.log(Fus.States.Common.fleetAvailable)
        }
    }
}
