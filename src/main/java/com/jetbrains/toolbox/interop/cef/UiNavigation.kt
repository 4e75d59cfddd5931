/*
 * Handler object called with the Navigator. It logs the activation counter at once, then launches
 * the refreshes as a coroutine on UIGlobalState's scope, so invoke does not wait for them.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.Tab
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.datamodel.project.ProjectSourceUpdateReason
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import kotlinx.coroutines.launch
import navigation.Screen

/**
 * Runs when the window comes to the front: logs it and refreshes the tools, and the projects when
 * their tab is open.
 */
internal class UiNavigation(
    private val applicationManager: ApplicationManager,
    private val statisticsManager: StatisticsManager,
    private val uiGlobalState: UIGlobalState,
    private val projectManager: ProjectManager,
) : (Navigator) -> Unit {
    override fun invoke(navigator: Navigator) {
        statisticsManager.logger.log(Fus.Counters.Performance.windowActivated)
        uiGlobalState.launch {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.WINDOW_SHOWN)
            // Both checks run inside the coroutine, so they see the screen and tab that are
            // current when it runs. Any other screen or tab skips the projects refresh.
            if (navigator.current.value is Screen.Main && navigator.mainPageTab == Tab.Projects) {
                projectManager.refreshModel(ProjectSourceUpdateReason.PROJECTS_TAB_OPENED)
            }
        }
    }
}
