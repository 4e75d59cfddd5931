/*
 * Passes each emitted ProjectsModel to the manager's statistics manager for status reporting.
 */
package com.jetbrains.toolbox.projects

import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.isActive

internal class ProjectsModelCollector(val scope: CoroutineScope, val manager: ProjectManagerImpl): FlowCollector<ProjectsModel> {
  override suspend fun emit(value: ProjectsModel) {
    // Models arriving after the scope is cancelled are dropped unreported.
    if (!scope.coroutineContext.isActive) return

    manager.statisticsManager.reportProjectStatuses(value)
  }
}
