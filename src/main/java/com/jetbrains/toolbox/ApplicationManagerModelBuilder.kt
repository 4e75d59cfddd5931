/*
 * Builds the application manager model from local and remote feeds. buildModel runs a fixed
 * sequence of passes over two lists that it creates for each call. The first passes merge
 * installed, detected and installing items into local entries. Later passes attach settings and
 * history, fold remote feed items into local entries or new remote entries, then attach patches
 * and open items, and finally sort everything. The order of the passes matters because later ones
 * read flags set by earlier ones, such as isInstalling and isDetected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ToolSettingsModel
import com.jetbrains.toolbox.datamodel.UpdateFilter

import java.time.Instant

import kotlin.Pair

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.runBlocking

import org.tinylog.kotlin.Logger

class ApplicationManagerModelBuilder(
    private val settingsManager: SettingsManager,
    private val channelSettings: ChannelSettingsManagerBase,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val locals: LocalChannelProvider,
    private val settingsModelSectionProviders: List<SettingsModelSectionProvider>
) {

    /**
     * The input lists are only read. The returned model holds the two lists that every pass below
     * fills.
     */
    suspend fun buildModel(
        remoteFeed: List<RemoteFeedItem>,
        remotePatches: List<RemotePatchItem>,
        localInstallingItems: List<LocalFeedItem>,
        localInstalledFeed: List<LocalFeedItem>,
        localDetectedFeed: List<LocalFeedItem>,
        fullLocalDetectedFeed: List<LocalFeedItem>
    ): ApplicationManagerModel {
        val myInstalledEntries = mutableListOf<ApplicationManagerModelLocalEntry>()
        val myRemoteEntries = mutableListOf<ApplicationManagerModelRemoteEntry>()

        // ensureActive throws CancellationException once the coroutine is cancelled, so a
        // cancelled build stops between passes instead of finishing.
        currentCoroutineContext().ensureActive()
        scanInstalledApps(localInstalledFeed, myInstalledEntries)

        currentCoroutineContext().ensureActive()
        // Detected items are scanned after installed ones, so a detected item can find an already
        // added non-detected entry of its type and get promote-uninstall set.
        scanInstalledApps(localDetectedFeed, myInstalledEntries)

        currentCoroutineContext().ensureActive()
        // Installing items are never merged: each one adds its own entry.
        scanInstallingApps(localInstallingItems, myInstalledEntries)

        currentCoroutineContext().ensureActive()
        // This pass must run before setSettingsModel, because it sets the isInstalling flag that
        // setSettingsModel checks.
        loadLocalSettingsAndHistory(myInstalledEntries)

        currentCoroutineContext().ensureActive()
        setSettingsModel(myInstalledEntries)

        currentCoroutineContext().ensureActive()
        // Remote items come after all local entries exist, so those entries get the first chance
        // to absorb them before any remote entry is created.
        scanRemoteItems(remoteFeed, myInstalledEntries, myRemoteEntries)

        currentCoroutineContext().ensureActive()
        // Every entry gets its own graph, built from the same full installed feed and patch list.
        // The graph is not filtered per entry.
        resolvePatches(localInstalledFeed, remotePatches, myInstalledEntries)

        currentCoroutineContext().ensureActive()
        // This pass uses the full detected feed, not the subset scanned into entries above.
        setOpenItems(fullLocalDetectedFeed, myInstalledEntries)

        currentCoroutineContext().ensureActive()
        finalizeLocals(myInstalledEntries)

        currentCoroutineContext().ensureActive()
        finalizeRemotes(myRemoteEntries)

        currentCoroutineContext().ensureActive()

        return ApplicationManagerModel(
            myInstalledEntries,
            myRemoteEntries
        )
    }

    private fun setOpenItems(
        localDetectedFeed: List<LocalFeedItem>,
        installedEntries: List<ApplicationManagerModelLocalEntry>
    ) {

        for (installed in installedEntries) {
            val openItems = mutableListOf<LocalFeedItem>()
            openItems.addAll(ReSharperInstaller.getOpenFeedItems(localDetectedFeed, installed))
            if (openItems.isEmpty()) {
                openItems.add(installed.localItem)
            }

            installed.setOpenItems(openItems)
        }
    }

    private fun resolvePatches(
        localItems: List<LocalFeedItem>,
        patches: List<RemotePatchItem>,
        installedEntries: List<ApplicationManagerModelLocalEntry>
    ) {
        for (installed in installedEntries) {
            // A new graph object is created for each entry rather than shared between them.
            installed.setPatches(ApplicationPackagePatchesGraph(
                localItems,
                patches
            ))
        }
    }

    private fun scanRemoteItems(
        remoteFeed: List<RemoteFeedItem>,
        installedEntries: List<ApplicationManagerModelLocalEntry>,
        remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>
    ) {
        // Keys are nested Pairs of (applicationType, (qualityOrder, versionOrder)).
        val processedFeedItems = mutableSetOf<Any>()

        // The sort decides which of two items with equal keys is kept: the first one in this order
        // wins and later ones are skipped.
        for (remoteItem in remoteFeed.sortedWith(RemoteFeedItem.compareByNameAndVersion)) {

            // out of support item
            if (remoteItem.expirationDate != null) {
                // The expiry is checked against the current time for each item. A null
                // expirationDate means the item never expires.
                val now = Instant.now()
                if (remoteItem.expirationDate!!.isBefore(now)) {
                    continue
                }
            }

            // skip/deduplicate entries with the same application type and version
            if (processedFeedItems.contains(
                    Pair(
                        remoteItem.applicationType,
                        Pair(remoteItem.qualityOrder(), remoteItem.versionOrder())
                    )
                )
            ) continue

            processedFeedItems.add(
                Pair(
                    remoteItem.applicationType,
                    Pair(remoteItem.qualityOrder(), remoteItem.versionOrder())
                )
            )

            var addToInstalled = false

            // includeRemoteItem is evaluated before `||`, so every entry is still offered the item
            // after another one accepted it. Swapping the operands would short-circuit and skip
            // the remaining entries.
            for (installed in installedEntries) {
                addToInstalled =
                    installed.includeRemoteItem(remoteItem) || addToInstalled
            }

            // Remote entries created earlier in this same loop can absorb later items, which
            // groups one application's versions into one entry.
            for (remote in remoteEntries) {
                addToInstalled =
                    remote.includeRemoteItem(remoteItem) || addToInstalled
            }

            // An item that no local or remote entry accepts starts a new remote entry.
            if (!addToInstalled) {
                remoteEntries += ApplicationManagerModelRemoteEntry(remoteItem)
            }
        }

        // resort items
        for (remote in remoteEntries) {
            // Items are sorted here because findReinstallItem below runs over the remote items.
            remote.sortItems()
        }

        // reinstall versions
        for (installed in installedEntries) {
            for (remote in remoteEntries) {
                if (remote.applicationType == installed.applicationType) {
                    // Only detected local entries look up a reinstall item matching their root
                    // item's build. Every local entry of the same type marks its build as
                    // installed in the remote entry.
                    if (installed.isDetected) {
                        val reinstallItem =
                            remote.findReinstallItem(installed.rootItem.build)
                        if (reinstallItem != null) {
                            installed.addReinstallItem(reinstallItem)
                        }
                    }
                    remote.markInstalledBuild(installed.localItem.build)
                }
            }
        }
    }

    private fun setSettingsModel(installedEntries: List<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            // Detected and installing entries never get a settings model.
            if (installed.isDetected || installed.isInstalling) continue

            val channelId = installed.channel
            val toolSettings = ToolSettingsModel()

            for (sectionProvider in settingsModelSectionProviders) {
                // Catching Throwable for each provider means a failing provider is only logged.
                // The remaining providers still fill toolSettings, and the partly filled model is
                // still set.
                try {
                    sectionProvider.generateModelSettingsSection(
                        installed.localItem,
                        toolSettings
                    )
                } catch (t: Throwable) {
                    Logger.error("Unable to generate settings model $sectionProvider for $channelId: ${t.message}")
                }
            }

            installed.setSettingsModel(toolSettings)
        }
    }

    private fun loadLocalSettingsAndHistory(installedEntries: List<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            val channelId = installed.channel
            Logger.info("Detected channel $channelId total installed items: ${installed.installedItems.size}")
            // The isInstalling flag set here is what setSettingsModel reads afterwards.
            installed.isInstalling = locals.isInstalling(channelId)

            // When no settings are loaded, the default is a ChannelSettings with an UpdateFilter
            // for the entry's applicationType.
            val fromSettings = getChannelSettings(installed) ?: ChannelSettings(
                UpdateFilter(
                    installed.applicationType
                )
            )

            val history = historyHolder.getHistory(channelId)
            // The root feed item is set from history before the settings and history are loaded
            // into the entry.
            installed.setRootFeedItem(history)
            installed.loadSettings(fromSettings)
            installed.loadHistory(history)
        }
    }

    /**
     * Returns null for detected entries and when loading throws. The caller then substitutes
     * default settings.
     */
    private fun getChannelSettings(installed: ApplicationManagerModelLocalEntry): ChannelSettings? {
        val channelId = installed.channel

        var fromSettings: ChannelSettings? = null

        if (!installed.isDetected) {
            fromSettings = try {
                // runBlocking blocks the current thread until loading finishes, even though the
                // surrounding buildModel is a suspend function.
                runBlocking {
                    channelSettings.loadChannelSettings(installed.channel)
                }
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    "Failed to load setting for $channelId. ${t.message}. Fallback to default"
                )
                null
            }
        }

        return fromSettings
    }

    private fun finalizeLocals(installedEntries: MutableList<ApplicationManagerModelLocalEntry>) {
        for (installed in installedEntries) {
            // Each entry's items are sorted before the entries themselves are ordered by
            // compareForFeed.
            installed.sortItems()
        }

        installedEntries.sortWith(ApplicationManagerModelLocalEntry.compareForFeed)
    }

    private fun finalizeRemotes(remoteEntries: MutableList<ApplicationManagerModelRemoteEntry>) {
        for (remote in remoteEntries) {
            remote.sortItems()
        }

        // Same two-level sort as the local entries: items first, then the entry list.
        remoteEntries.sortWith(ApplicationManagerModelRemoteEntry.compareForFeed)
    }

    private fun scanInstalledApps(
        localFeed: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {

        for (localFeedItem in localFeed) {
            val appType = localFeedItem.applicationType
            var addToInstalled = false
            var hasInstalledEntry = false

            for (installedEntry in installedEntries) {
                // includeRemoteItem-style ordering: includeLocalItem runs before `||`, so every
                // existing entry is offered the item.
                addToInstalled =
                    installedEntry.includeLocalItem(localFeedItem) || addToInstalled

                val contains = installedEntry.applicationType == appType
                // This checks every entry of the same type that is not detected, whether or not
                // that entry accepted the item.
                hasInstalledEntry = hasInstalledEntry || (contains && !installedEntry.isDetected)
            }

            if (!addToInstalled) {
                // The ordering index is read from the current settings value for the pair of
                // applicationType and channelId.
                val currentIndex = settingsManager.settings.value.getOrderingIndex(
                    appType,
                    localFeedItem.channelId
                )

                val installedEntry = ApplicationManagerModelLocalEntry(localFeedItem)
                installedEntry.setIndex(currentIndex)
                // Promote-uninstall is set only for a detected item when a non-detected entry of
                // its type already exists.
                installedEntry.setPromoteUninstall(
                    hasInstalledEntry && localFeedItem.isDetected)
                installedEntries += installedEntry
            }
        }
    }

    private fun scanInstallingApps(
        installing: List<LocalFeedItem>,
        installedEntries: MutableList<ApplicationManagerModelLocalEntry>
    ) {
        for (installingItem in installing) {
            // Each installing item is ordered with the same settings index as a scanned item, but
            // it is never offered to existing entries.
            val installedEntry = ApplicationManagerModelLocalEntry(installingItem)
            installedEntry.setIndex(settingsManager.settings.value
                .getOrderingIndex(
                    installingItem.applicationType,
                    installingItem.channelId
                ))

            installedEntries += installedEntry
        }
    }
}
