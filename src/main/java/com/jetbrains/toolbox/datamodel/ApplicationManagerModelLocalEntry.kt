/*
 * Gathers what the manager knows about one installed application channel: its installed items, the
 * quality levels seen locally, in settings or in the remote feed, the update filter, rollback and
 * downgrade targets from history, and the ordered open items. Callers feed it in stages: the
 * constructor and includeLocalItem collect items, setRootFeedItem picks the representative item,
 * loadSettings builds the filter, then includeRemoteItem, setPatches, loadHistory and setOpenItems
 * add to it. loadSettings reads rootItem, so setRootFeedItem must come first. Many members
 * dereference myRootFeedItem with !! or use the lateinit filter, so both calls must precede
 * toJSON, equals, hashCode and getDefaultUpdateItem.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.AcceptionLevels
import com.jetbrains.toolbox.ApplicationHistory
import com.jetbrains.toolbox.ApplicationPackagePatchesGraph
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalApplicationsFilter
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.getPresentablePath
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class ApplicationManagerModelLocalEntry(private val item: LocalFeedItem) {
    private val myLocalChannel: LocalChannel = item.channel
    private var myIsLegacyChannel = false

    /**
     * Keyed by quality order, so each order holds one quality. includeLocalItem and
     * includeRemoteItem overwrite an existing order, while loadSettings and sortItems only add an
     * order that is missing. toJSON lists the keys in ascending order.
     */
    private val myQualityLevels = mutableMapOf<Int, ApplicationQuality>()
    private val myAllInstalledItems = mutableListOf<LocalFeedItem>()

    /**
     * Kotlin runs initializers in textual order, so this block must stay below myAllInstalledItems
     * and myQualityLevels, which includeLocalItem writes. The constructor item always shares
     * myLocalChannel, so it is always added and becomes the first installed item.
     */
    init {
        includeLocalItem(item)
    }

    private var index = 0
    var isInstalling = false

    private var myExpiryDate = Instant.EPOCH
    private var myFallbackDate = Instant.EPOCH
    private lateinit var myRemoteFilter: LocalApplicationsFilter
    private var myRootFeedItem: LocalFeedItem? = null
    private var myDefaultUpdate: RemoteFeedItem? = null
    private var myDefaultUpdatePatches: InstallPatchSequence? = null
    private var mySkippedUpdateItems = mutableListOf<RemoteFeedItem>()
    private var myPromoteUninstall = false
    /**
     * Cleared once an item of another channel with the same application type is offered; toJSON
     * uses it for shouldDisambiguate.
     */
    private var myIsTheOnlyOfItsType = true

    private var mySettings: ChannelSettings? = null
    private var mySettingsModel = ToolSettingsModel()

    private var myInstantRollback: LocalFeedItem? = null
    private var myDowngrade: RemoteFeedItem? = null
    private val myOpenItems = mutableListOf<LocalFeedItem>()

    private fun updateDefaultUpdateItem(item: RemoteFeedItem) {
        if (myDefaultUpdate != null) return

        // If the filter does not decline the root item, a candidate is dropped whenever
        // compareByVersion ranks it at or after the root item. The exception is the same build in
        // a better quality, which goes on to the filter check.
        var level = myRemoteFilter.accept(myRootFeedItem!!.feedItem)
        if (level != AcceptionLevels.DECLINED && (myRootFeedItem?.feedItem?.build != item.build || !item.quality.isBetterThan(myRootFeedItem!!.feedItem.quality))) {
            if (RemoteFeedItem.compareByVersion.compare(item, myRootFeedItem?.feedItem) >= 0) {
                return
            }
        }

        // ACCEPTED becomes the default update, SKIPPED is collected for
        // getDefaultUpdateItem(acceptSkipped = true), and any other level is ignored.
        level = myRemoteFilter.accept(item)
        when (level) {
            AcceptionLevels.ACCEPTED -> myDefaultUpdate = item
            AcceptionLevels.SKIPPED -> mySkippedUpdateItems.add(item)
            else -> Unit
        }
    }

    fun setPromoteUninstall(promoteUninstall: Boolean) {
        myPromoteUninstall = promoteUninstall
    }

    /**
     * Returns true only for items of this channel. An item from another channel only records that
     * this application type is shared.
     */
    fun includeLocalItem(item: LocalFeedItem): Boolean {
        if (item.channel != myLocalChannel) {
            if (item.applicationType == applicationType) {
                myIsTheOnlyOfItsType = false
            }
            return false
        }

        myAllInstalledItems.add(item)
        myQualityLevels[item.feedItem.qualityOrder()] = item.feedItem.quality
        return true
    }

    /**
     * Only detected entries that are not promoting uninstall take a reinstall item of their own
     * type, and it replaces any default update already chosen.
     */
    fun addReinstallItem(item: RemoteFeedItem) {
        if (!isDetected || myPromoteUninstall) return
        if (applicationType != item.applicationType) return
        myDefaultUpdate = item
    }

    /**
     * Detected or legacy entries use the first installed item, which is the constructor item.
     * Otherwise the history chooses the active one among the installed items.
     */
    fun setRootFeedItem(history: ApplicationHistory) {
        if (isDetected || isLegacy) {
            myRootFeedItem = myAllInstalledItems.first()
        } else {
            myRootFeedItem = history.getActiveItem(myAllInstalledItems)
        }
    }

    fun loadSettings(channelSettings: ChannelSettings) {
        mySettings = channelSettings

        // If the settings cannot be turned into a filter, the channel is marked legacy and the
        // filter is built from the root item instead. The debug message is logged only for
        // channels that are not detected.
        try {
            myRemoteFilter = LocalApplicationsFilter.fromSettingsJSON(mySettings)
            myRemoteFilter.quality()?.let {
                if (!myQualityLevels.containsKey(it.order)) {
                    myQualityLevels[it.order] = it
                }
            }
        } catch (t: Throwable) {
            myIsLegacyChannel = true
            myRemoteFilter = LocalApplicationsFilter.fromFeedItem(localItem)
            if (!myLocalChannel.isDetected) {
                Logger.debug(t, "Legacy channel detected: [no filter] $myLocalChannel")
            }
        }

        // Settings that parse are not enough: a root item without a valid major version or quality
        // also marks the channel legacy.
        if (!rootItem.majorVersion.isValid() || !rootItem.quality.isValid()) {
            Logger.debug("Legacy channel detected: [old feed item] $myLocalChannel")
            myIsLegacyChannel = true
        }
    }

    /**
     * Detected and legacy entries get neither rollback nor downgrade. A downgrade is looked up
     * only when history has no instant rollback item. A rollback item outside the installed items
     * is ignored and leaves both targets unset.
     */
    fun loadHistory(history: ApplicationHistory) {
        if (isDetected || isLegacy) {
            return
        }

        val pRollback = history.getInstantRollbackItem(myAllInstalledItems)
        if (pRollback != null) {
            pRollback.takeIf(myAllInstalledItems::contains)?.let { myInstantRollback = it }
        } else {
            myDowngrade = history.getRollbackItem()
        }
    }

    fun setSettingsModel(settingsModel: ToolSettingsModel) {
        mySettingsModel = settingsModel
    }

    /**
     * Skips legacy, detected and installing entries. It takes items of the same type or items
     * whose supersededTypes include this type, records their quality and may choose them as the
     * default update. It returns false on every path.
     */
    fun includeRemoteItem(item: RemoteFeedItem): Boolean {
        if (isLegacy) return false
        if (isDetected) return false
        if (isInstalling) return false
        if (applicationType != item.applicationType && applicationType !in item.supersededTypes) {
            return false
        }

        myQualityLevels[item.qualityOrder()] = item.quality
        updateDefaultUpdateItem(item)
        return false
    }

    /**
     * Patches are selected only for an existing default update, so this must run after the remote
     * items are included.
     */
    internal fun setPatches(graph: ApplicationPackagePatchesGraph) {
        myDefaultUpdate?.let {
            myDefaultUpdatePatches = graph.select(it)
        }
    }

    fun setOpenItems(openFeedItems: List<LocalFeedItem>) {
        myOpenItems.clear()

        if (openFeedItems.size <= 1) {
            // Do not perform any sorting if there is no need to
            myOpenItems.addAll(openFeedItems)
            return
        }

        // Items whose canonical directory matches a configured ordering path come first, in
        // ordering order, and the rest keep their input order. For example, ordering [B, A] with
        // open items at A, B and C gives B, A, C.
        val restItems = openFeedItems.toMutableList()

        val customOrdering = mySettings?.ordering ?: emptyList()
        for (value in customOrdering) {
            val path = File(value.path).canonicalPath

            if (path.isNotEmpty()) {
                val (ordered, _) = openFeedItems.partition { it.applicationDir.canonicalPath == path }
                myOpenItems.addAll(ordered)
                restItems.removeAll(ordered)
            }
        }

        myOpenItems.addAll(restItems)
    }

    /**
     * Does no sorting itself. It adds the filter's quality when it is valid and its order is
     * missing; toJSON does the sorting.
     */
    fun sortItems() {
        myRemoteFilter.quality()?.let {
            val order = it.order
            if (it.isValid() && !myQualityLevels.containsKey(order)) {
                myQualityLevels[order] = it
            }
        }
    }

    /**
     * Depends on myIsLegacyChannel, which only loadSettings sets, and is never true for detected
     * or installing entries.
     */
    val isLegacy: Boolean
        get() = myIsLegacyChannel && !isDetected && !isInstalling

    val isDetected: Boolean
        get() = myLocalChannel.isDetected

    /**
     * Each quality level carries the settings a copy of the filter would produce if switched to
     * that quality. selected is the filter's quality order, or 0 without one; for example, orders
     * {1, 3} with filter order 3 select the second level.
     */
    fun toJSON(pending: ApplicationPendingActions? = null): ApplicationManagerModelLocalEntryModel {
        val selected = myRemoteFilter.quality()?.order ?: 0
        val qualities = myQualityLevels.keys.toSet().toList().sorted().map {
            val q = myQualityLevels[it]!!
            val z = selected == it
            val levelFilter = LocalApplicationsFilter(myRemoteFilter)
            levelFilter.updateQuality(q)
            val levelSettings = mySettings?.let {
                levelFilter.updateFilterSettingsJSON(it)
            }

            ToolUpdateQualityLevel(
                selected = z,
                item = q,
                settings = levelSettings
            )
        }

        val quality = ToolUpdateQuality(
            levels = qualities
        )

        // The version entry is selected when the filter has a major version. Its settings show the
        // result of toggling the filter on the root item's major version.
        val versionSelected = myRemoteFilter.majorVersion() != null
        val versionFilter = LocalApplicationsFilter(myRemoteFilter)
        versionFilter.toggleVersionFilter(myRootFeedItem!!.feedItem.majorVersion)
        val versionSettings = mySettings?.let { versionFilter.updateFilterSettingsJSON(it) }
        val version = ToolUpdateVersion(versionSelected, versionSettings)

        val filter = ToolUpdateFilter(quality, version)

        val openItems = mutableListOf<ToolOpenItem>()
        val customOpenItems = mutableMapOf<String, ToolOpenItem>()
        for (i in myOpenItems.indices) {
            val item = myOpenItems[i]
            // Both flags are read from the feed item's JSON. Ids follow the position in the sorted
            // open items, and an item with a non-empty name is also listed under that name in
            // customItems.
            val isPrivateItem = item.feedItem.toJson()["is_private_open_item"].toBool()

            val privateItemName = item.feedItem.toJson()["custom_open_item_name"].asString()
            val toolItem = ToolOpenItem(
                id = "open-feed-item-$i",
                custom = isPrivateItem,
                location = item.channel.channelId,
                path = item.installDir,
                feedItem = ToolOpenItem.fromFeedItem(item.feedItem)
            )
            openItems.add(toolItem)

            if (privateItemName != "") {
                customOpenItems[privateItemName] = toolItem
            }
        }

        return ApplicationManagerModelLocalEntryModel(
            feedItem = ApplicationManagerModelRemoteFeedItem.fromFeedItem(myRootFeedItem!!.feedItem),
            isInstalled = !isInstalling,
            progress = pending?.isUnderProgress(myRootFeedItem!!),
            displayPath = getPresentablePath(myRootFeedItem!!.installDir),
            fullPath = myRootFeedItem!!.installDir,
            isDetected = isDetected,
            settingsModel = mySettingsModel,
            shouldDisambiguate = if (myIsTheOnlyOfItsType) {
                // Disambiguation is needed only when another channel shares the type and the root
                // item's quality differs from the selected filter quality.
                false
            } else {
                selected != myRootFeedItem!!.feedItem.qualityOrder()
            },
            canBeUninstalled = myRootFeedItem!!.canBeUninstalled(),
            promoteUninstall = myPromoteUninstall && myRootFeedItem!!.canBeUninstalled(),
            settings = mySettings,
            channelId = myLocalChannel.channelId,
            installRollback = myInstantRollback?.feedItem,
            defaultUpdate = getDefaultUpdateItem()?.remoteItem,
            skippedUpdate = getDefaultUpdateItem(true, true)?.remoteItem,
            downgrade = myDowngrade,
            filter = filter,
            openItems = if (openItems.size > 1) openItems else listOf(),
            customItems = customOpenItems
        )
    }

    /**
     * A null subitem means the root item. Otherwise the first open item with the same application
     * type and build is returned, or null if none matches.
     */
    fun findActivateItem(subitem: ToolOpenItem.FeedItem?): LocalFeedItem? {
        if (subitem == null) {
            return myRootFeedItem
        }

        //check if item is in openItems
        for (item in openItems) {
            if (item.feedItem.applicationType == subitem.applicationType && item.feedItem.build == subitem.build) {
                return item
            }
        }

        return null
    }

    val localItem: LocalFeedItem
        get() = myRootFeedItem!!

    val settings: ChannelSettings?
        get() = mySettings

    val customName: String
        get() = mySettings?.customName ?: ""

    val installedItems: List<LocalFeedItem>
        get() = myAllInstalledItems

    val rootItem: RemoteFeedItem
        get() = myRootFeedItem!!.feedItem

    val openItems: List<LocalFeedItem>
        get() = myOpenItems

    fun getDefaultUpdateItem(acceptSkipped: Boolean = false, onlySkipped: Boolean = false): InstallItem? {
        // Entries installed via a link never offer an update.
        if (mySettings?.installedViaLink == true) return null

        val itemString = "[${localItem.applicationType} ${localItem.channel}]"

        myDefaultUpdate?.let {
            // With onlySkipped set, an existing default update yields null. So toJSON's
            // skippedUpdate is present only when there is no default update but skipped items
            // exist.
            if (onlySkipped) {
                Logger.info("Default update is set but skipped item is needed $itemString")
                return null
            }

            // The update targets this channel only when the local item is not detected and has the
            // same type; otherwise the channel is null.
            if (!localItem.isDetected && localItem.applicationType == it.applicationType) {
                return InstallItem(localItem.channel, it, myDefaultUpdatePatches)
            }

            return InstallItem(null, it, myDefaultUpdatePatches)
        }

        if (mySkippedUpdateItems.isNotEmpty() && acceptSkipped) {
            return InstallItem(localItem.channel, mySkippedUpdateItems.first(), myDefaultUpdatePatches)
        }

        return null
    }

    val instantRollbackItem: LocalFeedItem?
        get() = myInstantRollback

    /**
     * A downgrade always targets this channel and carries no patches.
     */
    val downgradeItem: InstallItem?
        get() = if (myDowngrade == null) null else InstallItem(localItem.channel, myDowngrade!!, null)

    /**
     * Falls back to the channel's type until a root item is chosen.
     */
    val applicationType: String
        get() = myRootFeedItem?.applicationType ?: myLocalChannel.applicationType

    val channel: LocalChannel
        get() = myLocalChannel

    val channelId: String
        get() = myLocalChannel.channelId

    val settingsModel: ToolSettingsModel
        get() = mySettingsModel

    fun hasAutoUpdate(): Boolean {
        // Requires automatic install in settings and a default update that is not a skipped item.
        return mySettings?.installAutomatically == true && getDefaultUpdateItem(false) != null
    }

    fun setIndex(index: Int) {
        this.index = index
    }

    /**
     * Equality and hash compare full toJSON snapshots, so they carry toJSON's need for a root item
     * and a loaded filter.
     */
    override fun equals(other: Any?) = when (other) {
        !is ApplicationManagerModelLocalEntry -> false
        else -> toJSON() == other.toJSON()
    }

    override fun hashCode() = toJSON().hashCode()

    companion object {
        // Orders entries by index, then by root item name ignoring case, then by channel id.
        val compareForFeed = Comparator<ApplicationManagerModelLocalEntry> { a, b ->
            when {
                a.index == b.index -> when (a.rootItem.name.lowercase() == b.rootItem.name.lowercase()) {
                    true -> when (a.isDetected && b.isDetected) {
                        true -> a.channelId.compareTo(b.channelId)
                        else ->  a.channelId.compareTo(b.channelId)
                    }
                    else -> a.rootItem.name.lowercase().compareTo(b.rootItem.name.lowercase())
                }
                else -> a.index.compareTo(b.index)
            }
        }
    }
}
