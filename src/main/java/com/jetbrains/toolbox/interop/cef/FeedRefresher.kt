package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.interop.Processes

import kotlinx.coroutines.launch

/**
 * Loads the local and remote application feeds at startup, then runs the
 * version check and the cleanup of old process output files.
 */
internal class FeedRefresher(
    private val enterpriseConfigManager: EnterpriseConfigManagerImpl,
    private val remotes: RemoteApplications,
    private val locals: LocalApplications,
    private val applicationManager: ApplicationManagerImpl,
    private val storageManager: StorageManagerImpl,
) {
    suspend fun execute() {
        // The bundled feed is only used when no enterprise config is loaded.
        if (enterpriseConfigManager.solidConfig.value == null) {
            remotes.preloadFeedFromResources()
        }
        // Runs before the remote fetch so local applications are known even if the network is slow
        // or fails.
        locals.updateLocalFeed()

        // Runs in the background while the remote feed is fetched below.
        applicationManager.launch {
            LocalFeedRefresher(locals, applicationManager).execute()
        }

        remotes.updateRemoteFeed()
        // Refreshed again so local entries are matched against the just-fetched remote feed.
        locals.updateLocalFeed()

        // Both run only after the remote fetch returns, so a hanging fetch delays them.
        storageManager.checkLastStartedVersion()
        Processes.cleanupOldStdOutputFiles()
    }
}
