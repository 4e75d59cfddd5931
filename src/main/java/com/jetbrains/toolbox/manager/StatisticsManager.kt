package com.jetbrains.toolbox.manager

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.project.ProjectsModel
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import compose.navigation.Navigator

/**
 * Usage statistics: the event logger itself and the reports the rest of the app sends through it.
 */
interface StatisticsManager {
    val logger: FeatureUsageLogger

    /**
     * Daily states: how many services of each kind are connected.
     */
    fun reportServices(serviceManager: ServiceManager)

    fun reportProjectStatuses(projectsModel: ProjectsModel)

    fun reportUserStates(accountManager: AccountManager)

    /**
     * Writes the pending states and sends what was collected.
     */
    suspend fun reportStatistics()

    fun recordUIInteraction(generator: FusEnums.UIGenerator, source: FusEnums.UISource)

    fun reportChangeLanguage(language: UILanguage)

    /**
     * Logs the tab switch made by a shortcut and switches the tab.
     */
    fun openToolsTab(navigator: Navigator)

    fun openProjectsTab(navigator: Navigator)

    fun openServicesTab(navigator: Navigator)

    /**
     * [count] is the number of directories deleted for [application].
     */
    fun leftoverDirectoriesDeleted(application: LeftoverIDEDirectoryInfo.Companion.Application, count: Int)

    fun allLeftoverDirectoriesDeleted(count: Int)

    fun installClicked(item: ApplicationManagerModelRemoteFeedItem)

    /**
     * Logs a click on a tool's website link, the fields filled by [fields].
     */
    fun logVararg(fields: (FusFieldDescriptions.UIToolAction) -> Unit)

    fun logLogin()

    fun logLogout()

    fun logCreateAccount()

    fun logTroubleshoot()

    suspend fun send()

    fun reset()

    suspend fun forcedDumpJBAnalytics()

    suspend fun openEventLog()
}
