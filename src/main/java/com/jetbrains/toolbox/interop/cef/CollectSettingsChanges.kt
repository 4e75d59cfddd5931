package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.projects.ProjectManagerImpl

/**
 * Applies each change of the app's own settings: it is logged for statistics, the autostart entry
 * follows the setting, the projects list follows the favourite and hidden choices, and a new
 * install location moves the installed tools there and renews their links, and "Update all tools
 * automatically" is set on every installed tool's channel.
 */
internal suspend fun collectSettingsChanges(
    settingsManager: SettingsManagerImpl,
    projectManager: ProjectManagerImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
    statistics: StatisticsManagerImpl,
    localFeed: LocalApplicationsFeed,
    localApps: LocalApplications,
    appsManager: ApplicationManagerImpl,
) {
    // The steps run in order on every change. Statistics see both states before any other step
    // reacts.
    settingsManager.onSettingsChanged { old, new ->
        statistics.jetBrainsAnalytics.addSettingsStates(new, old, false)
        osIntegrationManager.onSettingsChange(settingsManager)
        projectManager.onSettingsChange(old, new)
        // The tools are moved first and the links renewed after, so the links point at the new
        // location.
        if (old.getApplicationInstallDirectory() != new.getApplicationInstallDirectory()) {
            localFeed.onSettingsChange(settingsManager, localApps)
            appsManager.bulkUpdateOSLinks()
        }
        // This runs only when the flag itself flips, so unrelated setting changes leave every
        // tool's channel as it is.
        if (old.tools.updateAllAutomatically != new.tools.updateAllAutomatically) {
            appsManager.setAutoUpdateAllTools(new.tools.updateAllAutomatically)
        }
    }
}
