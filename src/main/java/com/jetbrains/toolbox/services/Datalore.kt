/*
 * Moves Datalore from an installed local tool to a connected service. It waits for local
 * application detection, uninstalls each local entry typed "Datalore", then connects the Datalore
 * service with a default config. Each stage catches and logs its own failure. A failed uninstall
 * still goes on to the connect step, and no failure reaches the caller.
 */
package com.jetbrains.toolbox.services

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.SnackbarManager
import org.tinylog.kotlin.Logger

@Deprecated("Remove in 1.25")
suspend fun migrateDatalore(
    serviceManager: ServiceManager,
    applicationManager: ApplicationManager,
    localApplications: LocalApplications,
    manager: SnackbarManager,
    state: UIGlobalState
) {
    // Awaited before reading localItems so the filter runs on the detected tool list.
    localApplications.awaitInitialDetection()
    val datalores = localApplications.localItems.value.filter { it.applicationType == "Datalore" }
    if (datalores.isEmpty()) {
        Logger.info("Datalore not added, nothing to migrate")
        return
    }
    Logger.info("Migrating Datalore ${datalores.joinToString()}")
    // A single try wraps the whole loop, so the first failing uninstall skips the remaining
    // entries.
    try {
        for (dl in datalores) {
            applicationManager.uninstallApplication(dl.applicationType, dl.channelId)
        }
    } catch (t: Throwable) {
        Logger.error(t, "Failed to remove old Datalore from tools: ${t.message}")
    }

    Logger.info("Connecting to Datalore service")
    try {
        serviceManager.connect("Datalore", DataloreServiceConfig())
    } catch (t: Throwable) {
        Logger.error(t, "Failed to connect Datalore service")
    }
}
