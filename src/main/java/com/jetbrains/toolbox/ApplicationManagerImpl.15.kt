package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.LicenseAgreement
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger
import kotlin.math.min

class ApplicationManagerImpl : ApplicationManager, ProtocolHandler, RemoteFeedItemInstallHandler {

    private val uiGlobalState = inject<UIGlobalState>()

    private val settings = inject<ChannelSettingsManager>()

    internal val storageManager = inject<StorageManager>() as StorageManagerImpl

    internal val statisticsManager = inject<StatisticsManager>() as StatisticsManagerImpl

    /**
     * Marks the given remote build as skipped in the channel settings of the local entry
     * and reports the action. Failures are logged, not rethrown.
     */
    private suspend fun skipUpdate(local: ApplicationManagerModelLocalEntry, skipItem: RemoteFeedItem) {
        try {
            val item = local.localItem

            Logger.info("Action: Skip update to $skipItem")

            val channelSettings = local.settings

            val filter = LocalApplicationsFilter.fromSettingsJSON(channelSettings)

            filter.skipUpdate(skipItem.build)

            settings.updateSettings(item.channel) { settings ->
                settings.copy(
                        skipUpdate = filter.getSkippedIDs()?.let { serverSkippedIDs ->
                            (serverSkippedIDs + (settings.skipUpdate ?: emptyList()))
                        } ?: settings.skipUpdate
                )
            }

            statisticsManager.logger.logVararg(Fus.Counters.ToolAction.skipUpdate) {
                ProductCode inv item.channel.toolId
                FromVersion inv local.localItem.build.toString()
                ToVersion inv skipItem.build.toString()
            }

        } catch (e: Throwable) {
            Logger.error(e, "Failed to write channel settings")
        }
    }

    override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)

        uiGlobalState.state.update { state ->
            when (state) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> state
            }
        }
    }

    override fun declineLicenseAgreement(licenseAgreement: LicenseAgreement) {
        Logger.info("Declined license agreement ${licenseAgreement.fullHtml.substring(0, min(20, licenseAgreement.fullHtml.length))}...")

        uiGlobalState.state.update { state ->
            when (state) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> state
            }
        }
    }

    private fun logUpdateTool(stage: String,
                              id: Int,
                              tool: String,
                              fromBuild: String,
                              toBuild: String,
                              result: String? = null,
                              isUpdateAll: Boolean = false,
                              isAutoUpdate: Boolean = false,
                              patch: String? = null) {
        //TODO: What is the state of the tool?????
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.update) {
            SystemInfoFull inv 0
            Id inv id.toString()
            ProductCode inv tool
            FromVersion inv fromBuild
            ToVersion inv toBuild
            Stage inv stage
            IsUpdateAll inv isUpdateAll
            UpdateType inv (if (isAutoUpdate) "auto" else "manual")
            Patch inv (patch ?: "no_patch")

            if (result != null) Result inv result
        }
    }

    private fun logUpdateLocalTool(stage: String,
                                   id: Int,
                                   tool: String,
                                   oldBuild: String,
                                   newBuild: String,
                                   isUpdateAll: Boolean,
                                   result: String? = null) {
        //TODO: What is the state of the tool?????
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.reinstall) {
            SystemInfoFull inv 0
            Id inv id.toString()
            ProductCode inv tool
            FromVersion inv oldBuild
            ToVersion inv newBuild
            Stage inv stage
            IsUpdateAll inv isUpdateAll

            if (result != null) Result inv result
        }
    }

    private fun logDowngradeTool(stage: String,
                                 id: Int,
                                 tool: String,
                                 fromBuild: String,
                                 toBuild: String,
                                 result: String? = null) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.downgrade) {
            SystemInfoFull inv 0
            Id inv id.toString()
            ProductCode inv tool
            FromVersion inv fromBuild
            ToVersion inv toBuild
            Stage inv stage

            if (result != null) Result inv result
        }
    }

    private fun logInstallTool(stage: String,
                               id: Int,
                               tool: String,
                               build: String,
                               externalTrigger: Boolean,
                               result: String? = null) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.install) {
            SystemInfoFull inv 0
            Id inv id.toString()
            ProductCode inv tool
            FromVersion inv build
            ToVersion inv build
            Stage inv stage
            ExternalTrigger inv externalTrigger

            if (result != null) Result inv result
        }
    }

    private fun logRollbackTool(tool: String, fromBuild: String, toBuild: String, result: String) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.rollback) {
            SystemInfoFull inv 0
            Result inv result
            FromVersion inv fromBuild
            ToVersion inv toBuild
            ProductCode inv tool
        }
    }

    companion object {
        /**
         * Returns the entries whose activation lists the given application type
         * (case-insensitive) among the types it dominates.
         */
        fun findDominatingActivationItem(items: List<ApplicationManagerModelLocalEntry>,
                                         applicationType: String): List<ApplicationManagerModelLocalEntry> {
            return items.filter { localItem ->
                localItem.localItem.feedItem.activation?.dominates?.any { entry ->
                    applicationType.equals(entry, ignoreCase = true)
                } ?: false
            }
        }
    }
}
