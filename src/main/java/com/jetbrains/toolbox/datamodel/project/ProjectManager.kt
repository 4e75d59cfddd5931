package com.jetbrains.toolbox.datamodel.project

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps the projects list from all project sources.
 */
interface ProjectManager {
    /**
     * The current projects list. As a StateFlow it always has a value and replays the latest one
     * to new collectors.
     */
    val state: StateFlow<ProjectsModel>

    suspend fun refreshModel(reason: ProjectSourceUpdateReason)
}
