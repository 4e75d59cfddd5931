/*
 * Keeps a shared application model current by rebuilding it whenever local items, the remote feed
 * or channel settings change. Change signals from five flows are merged into one stream of reasons
 * and collected in a background coroutine, while explicit requests call the same rebuild directly.
 * A mutex serializes all rebuilds.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Loops and updates the ApplicationManagerModel whenever changes are detected in the data behind it.
 */
class ModelUpdater(
    private val locals: LocalApplications,
    private val remotes: RemoteApplicationsAccess,
    settings: ChannelSettingsManager,
    private val modelHolder: ApplicationManagerModelHolderImpl,
    private val modelBuilder: ApplicationManagerModelBuilder,
    private val filter: ApplicationFilter,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : CoroutineScope {
    /**
     * Shared by background and explicit rebuilds, so only one model is built and published at a
     * time.
     */
    private val updateModelMutex = Mutex()

    /**
     * Each source is turned into a ModelUpdateReason; merge passes reasons on in arrival order
     * without removing duplicates.
     */
    private val updateModelRequest = merge(
        LocalFeedReasonFlow(locals.localItems),
        LocalFeedReasonFlow(locals.detectedItems),
        LocalFeedReasonFlow(locals.installingItems),
        RemoteFeedReasonFlow(remotes.remoteFeed),
        settings.channelSettingsUpdated.map { ModelUpdateReason.CHANNEL_SETTINGS_UPDATED }
    )

    init {
        launch {
            // collectLatest cancels a rebuild still in progress when a newer reason arrives, so
            // bursts of changes end with one complete rebuild.
            updateModelRequest.collectLatest { reason ->
                try {
                    updateModel(reason)
                } catch (t: Throwable) {
                    // Catching here keeps the collector running, so one failed rebuild does not
                    // stop later updates.
                    Logger.error(t, "Updating model failed")
                }
            }
        }
    }

    /**
     * Unlike the background loop, any exception reaches the caller.
     */
    suspend fun doExplicitRequest(reason: ModelUpdateReason) {
        updateModel(reason)
    }

    // Rebuilds the model from the current feeds under the lock and publishes it to the holder.
    suspend fun updateModel(reason: ModelUpdateReason): ApplicationManagerModel = updateModelMutex.withLock {
        Logger.info("Updating model $reason")

        // Read once so the filtered and the full detected feed come from the same snapshot.
        val localFeed = locals.detectedItems.value
        val newModel = modelBuilder.buildModel(
            filter.filterFeeds(remotes.remoteFeed.value.items),
            filter.filterPatches(remotes.remoteFeed.value.patches),
            filter.filterLocalItems(locals.localInstallingItems),
            filter.filterLocalItems(locals.localItems.value),
            filter.filterLocalItems(localFeed),
            fullLocalDetectedFeed = localFeed
        )
        // Set while the lock is still held, so observers see models in the order they were
        // rebuilt.
        modelHolder.model.value = newModel
        newModel
    }
}
