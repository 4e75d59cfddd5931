package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.i18n.getI18n
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    internal val locals: LocalApplications,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val notifications: Notifications,
    private val settings: ChannelSettingsManager,
    internal val settingsManager: SettingsManagerImpl,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>,
    internal val _state: MutableStateFlow<ModelJson>,
) : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {
    private var myReorderLock = Mutex()

    override suspend fun openProject(projectPath: String, item: OpenItem, openItems: Set<OpenItem>) {
        // An existing path is checked first so that a missing project never clears the remembered
        // default tool.
        if (!File(projectPath).exists()) {
            Logger.error("Project doesn't exist $projectPath")
            notifications.showErrorMessage(
                getI18n().tr("Project \"{{pathToProject}}\" doesn't exist", "pathToProject" to projectPath)
            )
            return
        }
        val model = modelHolder.model
        // A tool not in the local entries can still be found among the detected items by
        // application type alone.
        var local = model.value.findLocalEntry(item.applicationType, item.channelId)?.localItem
            ?: findVsFeedItem(locals.detectedItems.value, item.applicationType)
        if (local == null) {
            // The remembered tool is gone, so forget it as the project's default
            settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
            // Fallback order: the first dominating activation item, otherwise the first installed
            // entry from openItems that has a local entry.
            val dominants = findDominatingActivationItem(model.value.localEntries, item.applicationType)
            if (dominants.isEmpty()) {
                for (openItem in openItems) {
                    // Items not installed are skipped because they cannot be launched.
                    if (!openItem.installed) continue
                    val localEntry = model.value.findLocalEntry(openItem.applicationType, openItem.channelId)
                    if (localEntry != null) {
                        local = localEntry.localItem
                        break
                    }
                }
            } else {
                local = dominants[0].localItem
            }
        }
        if (local == null) {
            Logger.error("Failed to find activate item for recent project $projectPath")
            notifications.showErrorMessage(
                getI18n().tr(
                    "Failed to open project \"{{pathToProject}}\" because {{appName}} is not installed",
                    "pathToProject" to projectPath,
                    "appName" to item.title
                )
            )
            return
        }
        Logger.info("Action: Open Project $projectPath $local")
        val appPackageRunner = locals.run(local)
        try {
            appPackageRunner.startActivateProject(projectPath)
            Logger.info("Application started: $projectPath")
        } catch (t: Throwable) {
            Logger.warn("Application failed to start: $projectPath Error: ${t.message}")
            notifications.showErrorMessage(
                getI18n().tr("Cannot start {{appName}}", "appName" to local.feedItem.presentableFullNameAndVersion)
            )
        }
    }

    override suspend fun reorderTools(toolKeys: List<ApplicationIdAndChannel>, key: String) {
        // Holding the mutex across both updates keeps concurrent reorders from interleaving, so
        // the visible order and the persisted ordering always come from the same call.
        myReorderLock.withLock {
            _state.update {
                // Keys without a matching entry in the current state are dropped
                val ordered = toolKeys.mapNotNull { toolKey ->
                    it.local.firstOrNull {
                        it.feedItem.applicationType == toolKey.applicationId && it.channelId == toolKey.channelId
                    }
                }
                it.copy(local = ordered)
            }
            settingsManager.settings.update {
                // Any key other than "local" is stored as the remote ordering. The raw keys are
                // persisted, including ones that matched nothing in the state.
                if (key == "local")
                    it.copy(
                        ordering = it.ordering.copy(local = toolKeys)
                    )
                else
                    it.copy(
                        ordering = it.ordering.copy(remote = toolKeys)
                    )
            }
        }
    }


    override suspend fun saveChannelSettings(applicationType: String, channelId: String, settingsJson: ChannelSettings) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (item == null) {
            notifications.showErrorMessage(getI18n().tr("Application not found"))
            return
        }
        // On a failed save the application is not notified, because its settings did not change.
        try {
            settings.saveChannelSettings(item.localItem, settingsJson)
        } catch (t: Throwable) {
            notifications.showErrorMessage(getI18n().tr("Failed to save updated settings"))
            Logger.info("Failed to update feed item settings. " + t.message)
            return
        }
        Logger.debug("Tool settings updated for ${item.rootItem} to $settingsJson")

        val localItem = item.localItem
        notifyApplication { it.onSettingsChanged(localItem) }
    }


    override suspend fun applySettingsModel(applicationType: String, channelId: String, model: ToolSettingsModel) {
        // An unknown tool is ignored silently here, while the other actions show "Application not
        // found".
        val entry = modelHolder.model.value.findLocalEntry(applicationType, channelId) ?: return
        Logger.info("Apply tool settings for ${entry.localItem} to $model")
        val item = entry.localItem
        // Each provider runs in its own try, so one failing section does not stop the rest. The
        // list refresh still runs even if every provider failed.
        settingsModelSectionProviders.forEach { settingsModelSectionProvider ->
            try {
                settingsModelSectionProvider.applyModelSettingsSection(item, model)
            } catch (e: Throwable) {
                Logger.error(e, "Unable to apply section settings: ${e.message}")
            }
        }

        scheduleApplicationsListRefresh(ModelUpdateReason.CHANNEL_SETTINGS_UPDATED)
    }


    override suspend fun openUserVmOptionsFile(
        applicationType: String,
        channelId: String,
        osIntegrationManager: OSIntegrationManager
    ) {
        val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
        if (item == null) {
            notifications.showErrorMessage(getI18n().tr("Application not found"))
            return
        }
        IntelliJSettingsModelSectionProvider.openChannelVmOptionsFile(item, osIntegrationManager)
    }
}
