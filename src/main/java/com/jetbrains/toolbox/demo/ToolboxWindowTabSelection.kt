/*
 * Selecting a main-page tab saves the choice in storage, then records a tabs state statistic, and
 * for the Projects tab also refreshes the project model.
 */
package com.jetbrains.toolbox.demo

import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.fus.Fus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ToolboxWindowTabSelection(private val ui: ToolboxUi, private val tab: Tab) {
  suspend operator fun invoke(scope: CoroutineScope) {
    ui.storageManager.storage.update {
      it.copy(selectedMainPageTab = tab)
    }

    ui.statisticsManager.logger.log(Fus.States.UI.tabs, tab)

    // Only Projects triggers a refresh, tagged with the reason that the tab was opened.
    if (tab == Tab.Projects) {
      ui.projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
    }
  }
}
