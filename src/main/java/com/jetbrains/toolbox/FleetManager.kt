/*
 * Queries and manages Fleet builds by filtering local, installing and remote feed items on
 * application type "Fleet". install adds a build and flags it as installed via link in its channel
 * settings. removeOldBuilds reads that flag, so only builds installed through install can be
 * pruned.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.supervisorScope

class FleetManager(
    private val applicationManager: ApplicationManager,
    private val locals: LocalApplications,
    private val remote: RemoteApplications,
    private val channelSettingsManager: ChannelSettingsManager,
    private val buildsNumberToSave: Int = 5,
) {
    fun getRemote(version: String): RemoteFeedItem? = remote.remoteFeed.value.items.firstOrNull { it.applicationType == "Fleet" && it.build == version }

    fun getInstalling(version: String): LocalFeedItem? = locals.localInstallingItems.firstOrNull {
        it.applicationType == "Fleet" && it.build == version
    }

    suspend fun install(version: String) {
        // Settings are marked only when installation yields a non-null result; a failed result
        // leaves them untouched.
        applicationManager.installApplication("Fleet", version).getOrNull()?.let {
            markAsInstalledViaLink(it)
        }
    }

    fun isAnyBuildExists(): Boolean = isAnyLocalBuildExists() || isAnyRemoteBuildExists()

    fun isAnyLocalBuildExists(): Boolean = locals.localItems.value.any {
        it.applicationType == "Fleet"
    } || locals.localInstallingItems.any {
        it.applicationType == "Fleet"
    }
    fun isAnyRemoteBuildExists(): Boolean = remote.remoteFeed.value.items.any {
        it.applicationType == "Fleet"
    }

    fun findRequiredBuild(version: String): LocalFeedItem? {
        return locals.localItems.value.find {
            it.applicationType == "Fleet" && it.build == version
        }
    }

    /**
     * supervisorScope runs the uninstalls concurrently, so one failing uninstall does not cancel
     * the others, and the call returns once all have finished.
     */
    suspend fun removeOldBuilds(ignoredVersion: String?) = supervisorScope {
        val installedViaLink = getInstalledByLink()

        // Keep the first buildsNumberToSave builds in version order, uninstall the rest
        installedViaLink
            .filter {
                // The ignored version is excluded before counting, so it is never uninstalled and
                // does not use up a kept slot.
                it.build != ignoredVersion
            }
            .sortedWith(LocalFeedItem.compareByVersion)
            .drop(buildsNumberToSave).forEach {
                launch {
                    applicationManager.uninstallApplication("Fleet", it.channelId)
                }
            }
    }

    private fun getInstalledByLink(): List<LocalFeedItem> {
        return locals.localItems.value
            .filter {
                it.applicationType == "Fleet"
            }
            .filter {
                // filter's lambda cannot suspend, so runBlocking blocks the calling thread for
                // each item's load; items without settings are dropped.
                val settings: ChannelSettings? = runBlocking {
                    channelSettingsManager.loadChannelSettings(it)
                }
                settings?.installedViaLink == true
            }
    }

    private suspend fun markAsInstalledViaLink(item: LocalFeedItem) {
        // Without stored settings nothing is saved.
        val settings = channelSettingsManager.loadChannelSettings(item) ?: return
        settings.installedViaLink = true

        channelSettingsManager.saveChannelSettings(item, settings)
    }
}
