/*
 * Passes every model emitted by the model holder to updateApplicationState, together with the
 * project, notification, application, disk usage and OS integration services. execute returns only
 * when the model flow completes or the calling coroutine is cancelled.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.projects.ProjectManagerImpl

import kotlinx.coroutines.flow.collectLatest

internal class ModelFlowCollector(
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val projectManager: ProjectManagerImpl,
    private val notifications: Notifications,
    private val applicationManager: ApplicationManagerImpl,
    private val diskUsage: ApplicationDiskUsageImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl,
) {
    suspend fun execute() {
        // collectLatest cancels an update still running for an older model once a newer one
        // arrives, so a slow update never delays handling of the newest model.
        modelHolder.model.collectLatest {
            updateApplicationState(
                it,
                projectManager,
                notifications,
                applicationManager,
                diskUsage,
                osIntegrationManager,
            )
        }
    }
}
