/*
 * Declares the coroutine-scoped service that drives tools: refreshing the list, installing,
 * updating, rolling back, removing, licences, settings and launching. Its state flow holds the
 * current model, which the default helpers read to change IntelliJ settings. Each helper builds a
 * new settings model by copying and hands it to applySettingsModel or saveChannelSettings, so
 * implementations need only those two to support the helpers. A handler beside it logs coroutine
 * exceptions that nothing else catches.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.IntelliJModel
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Implementations are also coroutine scopes, so work can be launched in them; every operation
 * except declineLicenseAgreement suspends.
 */
interface ApplicationManager : CoroutineScope {
    suspend fun scheduleApplicationsListRefresh(updateReason: ModelUpdateReason)
    /**
     * shareXmx takes the list of installed entries from this flow's value at the moment it is
     * called.
     */
    val state: StateFlow<ModelJson>
    val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>
    suspend fun openProject(applicationId: String, extraArgument: OpenItem, privateArgument: Set<OpenItem>)
    suspend fun activateApplication(applicationId: String, channelId: String, item: ToolOpenItem.FeedItem?)
    suspend fun installApplication(applicationId: String, channelId: String): Result<LocalFeedItem>
    suspend fun uninstallApplication(applicationId: String, channelId: String)

    suspend fun downgradeApplication(applicationId: String, channelId: String)

    suspend fun rollbackApplication(applicationId: String, channelId: String)
    suspend fun skipDefaultUpdateItem(applicationId: String, channelId: String)
    suspend fun updateApplication(applicationId: String, channelId: String)
    suspend fun updateLocalApplication(applicationId: String, channelId: String)
    suspend fun updateAllInstalledApplications()
    suspend fun acceptLicenseAgreement(item: LicenseAgreement)
    fun declineLicenseAgreement(item: LicenseAgreement)
    suspend fun purgeOldVersions(extract: Boolean)
    suspend fun saveChannelSettings(applicationId: String, channelId: String, model: ChannelSettings)
    suspend fun applySettingsModel(applicationId: String, channelId: String, model: ToolSettingsModel)

    /**
     * Saves the heap size typed in a tool's settings, in megabytes, into its IntelliJ settings
     * (and so its .vmoptions).
     */
    suspend fun setXmx(localEntryModel: ApplicationManagerModelLocalEntryModel, xmx: String) =
        applyIntelliJModel(localEntryModel) { it.copy(xmx = "${xmx}m") }

    /**
     * Saves the directory for the tool's config, system and logs; an empty path drops it.
     */
    suspend fun setDataLocation(tool: ApplicationManagerModelLocalEntryModel, path: String) =
        applyIntelliJModel(tool) { it.copy(dataLocation = path) }

    /**
     * Saves whether the tool is started as administrator (Windows only).
     */
    suspend fun setRunAsAdmin(tool: ApplicationManagerModelLocalEntryModel, runAsAdmin: Boolean) =
        saveChannelSettings(tool.feedItem.applicationType, tool.channelId, (tool.settings ?: ChannelSettings()).copy(runAsAdmin = runAsAdmin))

    /**
     * Gives every other installed tool with IntelliJ settings the maximum heap size of [model].
     */
    suspend fun shareXmx(osIntegration: OSIntegrationManager, model: ApplicationManagerModelLocalEntryModel) {
        // Without a heap size on the source tool there is nothing to share, so nothing is saved.
        // The stored value is copied as is, unit included, whereas setXmx appends "m"; for
        // example, "2048m" reaches the other tools unchanged.
        val xmx = model.settingsModel.intellij?.xmx ?: return
        // Skips the source entry by identity rather than equality, and skips entries without
        // IntelliJ settings. The remaining tools are saved one after another, so an exception from
        // one stops the rest.
        state.value.local.filter { it !== model && it.settingsModel.intellij != null }
            .forEach { applyIntelliJModel(it) { intellij -> intellij.copy(xmx = xmx) } }
    }

    /**
     * Shared by setXmx, setDataLocation and shareXmx: applies change to the tool's IntelliJ
     * settings, then saves the whole settings model for the tool's application type and channel.
     */
    private suspend fun applyIntelliJModel(tool: ApplicationManagerModelLocalEntryModel, change: (IntelliJModel) -> IntelliJModel) {
        // Tools without IntelliJ settings are left untouched, and no save is made.
        val intellij = tool.settingsModel.intellij ?: return
        // Only the intellij part of the settings model is replaced; the other settings pass
        // through as they are.
        applySettingsModel(tool.feedItem.applicationType, tool.channelId, tool.settingsModel.copy(intellij = change(intellij)))
    }

    suspend fun openUserVmOptionsFile(applicationId: String, channelId: String, cmd: OSIntegrationManager)
    suspend fun reorderTools(newList: List<ApplicationIdAndChannel>, channelId: String)

    /** Controls the directory where new tools will be installed.  */
    suspend fun updateToolsInstallLocation(newLocation: String)
    suspend fun startApplication(applicationId: String, channelId: String, args: List<String>)
}

/***
 * Logs exceptions not handled inside a coroutine, naming the coroutine when it has a name.
 */
val LoggingCoroutineExceptionHandler =
    CoroutineExceptionHandler { context, exception ->
        Logger.error(exception, "Unhandled exception in ${context[CoroutineName]?.name ?: "coroutine"}")
    }
