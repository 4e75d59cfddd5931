/*
 * Pushes the current local application state to several managers in a fixed order: dominating
 * project items, the notification update count, then the disk size and IDE leftover size figures.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import kotlinx.coroutines.coroutineScope

internal suspend fun updateApplicationState(
    model: ApplicationManagerModel,
    projectManager: ProjectManagerImpl,
    notifications: Notifications,
    applicationManager: ApplicationManagerImpl,
    diskUsage: ApplicationDiskUsageImpl,
    osIntegrationManager: OSIntegrationManagerImpl
) {
    projectManager.setLocalDominatingItems(model.localEntries)
    notifications.setUpdatesCount(applicationManager.getUpdatesCount().toLong())
    // Each coroutineScope returns only when its block finishes, so size recalculation completes
    // before leftover sizing starts.
    coroutineScope { diskUsage.recalculateSize(model.localEntries) }
    coroutineScope { diskUsage.updateIDELeftoverSize(model, osIntegrationManager) }

}
