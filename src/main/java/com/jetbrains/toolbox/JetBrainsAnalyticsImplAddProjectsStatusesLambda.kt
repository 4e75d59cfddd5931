package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.fus.FusFieldDescriptions

private class JetBrainsAnalyticsImplAddProjectsStatusesLambda(private val localProjects: List<LocalProject>,
                                                              private val analytics: JetBrainsAnalyticsImpl) : (FusFieldDescriptions.LocalProjects) -> Unit {
  override fun invoke(logVararg: FusFieldDescriptions.LocalProjects) {
    logVararg.setAll(localProjects.size)
    // A project counts once even if several of its VCS entries point to Space.
    logVararg.setSpace(localProjects.count { project -> project.vcsInfo.any { it.repoProvider?.type == RepoType.Space } })
    logVararg.setFavorites(localProjects.count { it.favorite })
    // Hidden comes from settings rather than localProjects, so it can exceed all. The cast throws
    // if settings hold another type.
    logVararg.setHidden((analytics.settingsManager.settings.value as SelfSettings).hiddenProjects.size)
    logVararg.setWithCustomIcon(localProjects.count { it.lightIconUrl.isNotEmpty() || it.darkIconUrl.isNotEmpty() })
  }
}
