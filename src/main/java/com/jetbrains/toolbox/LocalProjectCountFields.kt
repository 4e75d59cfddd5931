/*
 * Counts local projects for a usage-statistics record: total, Space-hosted, favourite, hidden and
 * custom-icon projects. An instance is passed as a (LocalProjects) -> Unit populator, and invoke
 * fills every count at once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class LocalProjectCountFields(private val localProjects: List<LocalProject>,
                                                              private val analytics: JetBrainsAnalyticsImpl) : (FusFieldDescriptions.LocalProjects) -> Unit {
  override fun invoke(logVararg: FusFieldDescriptions.LocalProjects) {
    logVararg.all = localProjects.size
    // A project counts once if any of its VCS entries has a Space provider; entries with a null
    // provider never match.
    logVararg.space = localProjects.count { project -> project.vcsInfo.any { it.repoProvider?.type == RepoType.Space } }
    logVararg.favorites = localProjects.count { it.favorite }
    // Hidden comes from settings rather than localProjects, so it can exceed all.
    logVararg.hidden = analytics.settingsManager.settings.value.hiddenProjects.size
    // Either a non-empty light or a non-empty dark icon URL is enough to count the project.
    logVararg.withCustomIcon = localProjects.count { it.lightIconUrl.isNotEmpty() || it.darkIconUrl.isNotEmpty() }
  }
}
