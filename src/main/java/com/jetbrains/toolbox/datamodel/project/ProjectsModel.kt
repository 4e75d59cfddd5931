package com.jetbrains.toolbox.datamodel.project

import kotlinx.serialization.Serializable

/**
 * Serializable collection of local and remote projects.
 */
@Serializable
data class ProjectsModel(
	val localProjects: List<LocalProject> = emptyList(),
	val remoteProjects: List<RemoteProject> = emptyList()
) {
	/**
	 * Local projects always come before remote ones; the result is not sorted, so callers needing
	 * display order must sort it.
	 */
	fun all(): List<Project> = localProjects + remoteProjects
}
