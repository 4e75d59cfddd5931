package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason

/**
 * Emits an update request carrying the projects update reason for the given model
 */
internal suspend fun  IntelliJProjectSource.emitProjectSourceUpdate(model: ApplicationManagerModel) {
    // The reason is computed from the given model when this is called, then emitted as a single
    // update request.
    updateRequest.emit(projectsUpdateReason(model))
}
