/*
 * Keeps track of installed and detected applications, publishes them as state flows, and runs the
 * install, uninstall, build-removal, cleanup and launch actions. updateLocalFeed rescans both
 * feeds. Its first call releases a semaphore that starts out held, so awaitInitialDetection
 * suspends until the first local scan has been attempted. allocNewChannel picks a free "ch-N" id
 * and reserves the channel in the installing map. It also launches a coroutine that drops the
 * reservation when the progress finishes. install then runs the installer into the channel's
 * directory and rescans that one item.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.manager.DownloadManager
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class LocalApplications(
    private val localFeed: LocalApplicationsFeed,
    private val detectedFeed: DetectedApplicationsFeed,
    private val downloadManager: DownloadManager,
    private val appSettings: ChannelSettingsManager,
    private val accountManager: AccountManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : LocalChannelProvider, LocalFeedItemsProvider, CoroutineScope {

    /**
     * Channels are cached by directory. getChannel keeps the first LocalChannel it creates for a
     * directory, so later calls with other ids or another detected flag get that cached instance
     * back.
     */
    private val myLocalChannels = mutableMapOf<File, LocalChannel>()

    private val myLocalItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())
    override val localItems = myLocalItems.asStateFlow()

    private val myDetectedItems = MutableStateFlow<List<LocalFeedItem>>(emptyList())
    val detectedItems = myDetectedItems.asStateFlow()

    /**
     * Each channel being installed, mapped to the remote build it receives. allocNewChannel adds
     * entries, and allocNewChannelBlock removes them once the progress finishes.
     */
    private val myInstallingItems = MutableStateFlow<Map<LocalChannel, RemoteFeedItem>>(emptyMap())
    override val installingItems = myInstallingItems.asStateFlow()

    /**
     * The builds being installed, each in the directory its install goes to.
     */
    val localInstallingItems: List<LocalFeedItem>
        get() = myInstallingItems.value.map { (channel, item) ->
            val dir = localFeed.getInstallDir(channel.channelId, item).path
            LocalFeedItem.localApplication(item, dir, dir, channel)
        }

    /**
     * The single permit is taken from the start, so the withPermit call in awaitInitialDetection
     * suspends until updateLocalFeed releases it.
     */
    private val myFirstDetectionLock = Semaphore(permits = 1, acquiredPermits = 1)

    suspend fun install(
        installItem: InstallItem,
        channel: LocalChannel,
        progress: ActionProgress,
        activationHandlers: List<ApplicationHandler>
    ): Pair<LocalFeedItem, PatchOutcome> {
        val item = installItem.remoteItem
        // The install directory comes from the channel id and the remote item, and it is created
        // when missing before the installer writes into it.
        val dir = localFeed.getInstallDir(channel.channelId, item)
        if (!dir.exists()) {
            Logger.info("Creating $dir")
            dir.mkdirs()
        }

        val feed = LocalFeedItem.getFeedItemFile(dir)

        val action = ApplicationInstallerAction(
            item,
            installItem.patches,
            dir,
            feed,
            progress,
            downloadManager,
            accountManager,
            activationHandlers,
        )
        val installResult = action.start()
        val result = installResult.details

        // A failed install goes through errorResult. The overload that takes a cause is used only
        // when the installer recorded one.
        if (result == InstallOutcome.FAILED) {
            if (installResult.errorCause == null) {
                errorResult(installResult.errorString)
            } else {
                errorResult(installResult.errorString, installResult.errorCause)
            }
        }

        // The returned item comes from rescanning just the installed directory. A scan failure is
        // reported with its message attached.
        val newItem = try {
            localFeed.refreshItem(channel, dir, item)
        } catch (t: Throwable) {
            errorResult("Failed to scan installed apps. ${t.message}", t)
        }

        return Pair(newItem, installResult.patchDetails)
    }

    suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
        Logger.info("Uninstalling $item")
        ApplicationUninstallAction(item, progress).start()
    }

    suspend fun removeBuild(
        item: LocalFeedItem,
        progress: ActionProgress,
        beforeRemove: suspend () -> Unit = { },
    ) {
        Logger.info("Removing build $item")
        ApplicationRemoveBuildAction(
            item, beforeRemove, progress
        ).start()
    }

    suspend fun cleanUp(
        items: List<LocalFeedItem>,
        progress: ActionProgress,
        latestDirs: List<File>,
        beforeRemove: suspend (LocalFeedItem) -> Unit
    ) {
        ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress).start()
    }


    /**
     * The action is only built here. The caller decides when to start it.
     */
    fun run(item: LocalFeedItem): ApplicationRunAction {
        return ApplicationRunAction(item, appSettings)
    }

    override fun getChannel(
        dir: File,
        applicationId: String,
        channelId: String,
        detected: Boolean
    ): LocalChannel {
        return myLocalChannels.computeIfAbsent(dir) {
            LocalChannel(detected, dir, applicationId, channelId, false)
        }
    }

    fun updateLocalFeed() {
        Logger.debug("Started fetching applications feeds: local")
        try {
            // If the scan throws, the previous list stays published.
            myLocalItems.value = localFeed.fetchLocalItems(this)
                .sortedWith(LocalFeedItem.compareByVersion)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to scan local applications. ")
        }

        // The semaphore is released only while its permit is held. The caught
        // IllegalStateException is what release throws when no permit is held, for example when
        // two calls both pass the check.
        if (myFirstDetectionLock.availablePermits == 0)
            try {
                myFirstDetectionLock.release()
            } catch (_: IllegalStateException) {
            }

        try {
            // A detected application is dropped when a feed item file already exists for it,
            // because it is already a local item. On macOS, a ".feed" file in the parent of the
            // application directory also counts.
            myDetectedItems.value = detectedFeed.detectedItems(this).filterNot {
                val hasItem = it.getFeedItemFile().exists()
                if (hasItem) {
                    true
                } else {
                    if (OS.isMac) { // on macOS also look for a .feed file in the parent directory
                        (it.applicationDir.parentFile / ".feed").exists()
                    } else {
                        false
                    }
                }
            }.sortedWith(LocalFeedItem.compareByVersion)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to detect non-local applications. ")
        }
    }

    fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
        val applicationType: String = item.remoteItem.applicationType
        val channels = localItems.value
            .filter { it.feedItem.applicationType == applicationType }
            .map { it.channelId }
            .toSet()

        // The range is inclusive, so ids ch-0 to ch-64 are tried. An id is skipped when an
        // installed item of the same application type uses it, or when a pending install has
        // reserved it. For example, with ch-0 and ch-2 installed and ch-1 installing, ch-3 is
        // chosen.
        for (i in 0..64) {
            val channelId = "ch-${i}"
            if (channels.contains(channelId)) continue
            if (myInstallingItems.value.keys.any { local -> local.applicationType == item.remoteItem.applicationType && local.channelId == channelId }) continue
            val channelDirectory = localFeed.getChannelDir(applicationType, channelId)
            channelDirectory.mkdirs()
            val channel = LocalChannel(false, channelDirectory, applicationType, channelId, true)
            // This reservation is what the check above looks at, so later calls skip this id until
            // the progress finishes.
            myInstallingItems.update { it + (channel to item.remoteItem) }
            launch {
                allocNewChannelBlock(progress, this@LocalApplications, channel)
            }

            // If the chosen directory already holds files, cleanupOldChannel deletes it along with
            // its contents.
            cleanupOldChannel(channel)
            return channel
        }

        Logger.error("Failed to alloc channel for ${item.toDebugString()}. Channels $channels")

        throw Exception("Failed to allocate free channel")
    }

    /**
     * Frees the channel for other installs once the install's progress is closed.
     */
    private suspend fun allocNewChannelBlock(progress: ActionProgress, locals: LocalApplications, channel: LocalChannel) {
        progress.awaitFinish()
        locals.myInstallingItems.update { it - channel }
    }

    fun cleanupOldChannel(channel: LocalChannel) {
        val channelDir = channel.channelDirectory
        // The directory is deleted only when it lists at least one entry. An empty directory is
        // left alone, and so is one whose list() returns null.
        if (channelDir.exists() && channelDir.isDirectory) {
            val ss = channelDir.list()

            if (!ss.isNullOrEmpty()) {
                channelDir.deleteRecursively()
            }
        }
    }

    suspend fun awaitInitialDetection() {
        // Taking and returning the permit waits for the first release. After that, this returns at
        // once.
        myFirstDetectionLock.withPermit { }
    }

    override fun isInstalling(channel: LocalChannel): Boolean {
        // Channels are matched by directory rather than by LocalChannel equality.
        return myInstallingItems.value.any { it.key.channelDirectory == channel.channelDirectory }
    }

}
