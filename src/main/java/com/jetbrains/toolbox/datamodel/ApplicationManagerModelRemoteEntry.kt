/*
 * Groups the remote feed items that share one application type, and records which builds are
 * installed and which patch sequences belong to which build. The constructor seeds the list with
 * its item and makes it the root. Later items go through includeRemoteItem, and sortItems should
 * run after they are added so that the root is re-chosen and the list is ordered by version.
 * toJSON turns the current state into a data-class snapshot. equals and hashCode both compare
 * through that snapshot, so each call builds a new snapshot.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.InstallItem
import com.jetbrains.toolbox.InstallPatchSequence
import com.jetbrains.toolbox.LocalChannel

class ApplicationManagerModelRemoteEntry(item: RemoteFeedItem) {
  private val myApplicationType: String
  private var myRootItem: RemoteFeedItem
  private val myAllRemoteItems: MutableList<RemoteFeedItem>// TODO think whether it should be a set
  private val myPatches: MutableMap<String, InstallPatchSequence>
  private val myInstalledBuilds: MutableSet<String>

  val rootItem: RemoteFeedItem
    get() = myRootItem

  val applicationType: String
    get() = myApplicationType

  val remoteItems: List<RemoteFeedItem>
    get() = myAllRemoteItems

  init {
    this.myPatches = LinkedHashMap()
    this.myAllRemoteItems = ArrayList()
    this.myInstalledBuilds = LinkedHashSet()
    this.myApplicationType = item.applicationType
    this.myRootItem = item

    includeRemoteItem(item)
  }

  fun includeRemoteItem(item: RemoteFeedItem): Boolean {
    // Items of any other application type are refused with false, so the list holds a single type.
    if (this.myApplicationType != item.applicationType) {
      return false
    }
    this.myAllRemoteItems.add(item)
    return true
  }

  fun markInstalledBuild(build: String) {
    this.myInstalledBuilds.add(build)
  }

  fun sortItems() {
    // The root becomes the best item by quality and version, which need not be the constructor's
    // item; the method returns early if no items exist.
    val correctRootItem = this.myAllRemoteItems.maxWithOrNull(RemoteFeedItem.compareByQualityAndVersion) ?: return
    this.myRootItem = correctRootItem
    this.myAllRemoteItems.sortWith(RemoteFeedItem.compareByVersion)
  }

  fun findInstallItem(
    targetChannel: LocalChannel?,
    applicationType: String,
    build: String
  ): InstallItem? {
    for (item in this.myAllRemoteItems) {
      // The first match in list order wins, and after sortItems that order is by version.
      if (item.applicationType == applicationType && item.build == build) {
        return this.findInstallItem(targetChannel, item)
      }
    }
    return null
  }

  fun findInstallItem(targetChannel: LocalChannel?, item: RemoteFeedItem): InstallItem {
    // The patch sequence is null when none is recorded for the item's build.
    return InstallItem(targetChannel, item, this.myPatches.get(item.build))
  }

  fun findReinstallItem(build: String): RemoteFeedItem? {
    var best: RemoteFeedItem? = null
    for (next in myAllRemoteItems) {
      // An item is skipped if the current best is valid and ranks no worse by qualityOrder, or if
      // the requested build is newer than the item's build; otherwise the item becomes the best.
      val currentIsBetter = best != null && best.isValid() &&
        best.qualityOrder() <= next.qualityOrder()

      val currentIsSome = Version(build) > Version(next.build)

      if (currentIsBetter || currentIsSome) continue
      best = next
    }
    // The result is null when the chosen item is the requested build itself, so only a different
    // build is offered.
    return if(best?.build != build) best else null
  }

  fun toJSON(): ApplicationManagerModelRemoteEntryModel {
    val rootItem = this.rootItem
    val rootItemModel = ApplicationManagerModelRemoteFeedItem.Companion.fromFeedItem(rootItem)
    val name = rootItem.name
    val items = this.myAllRemoteItems.toList()
    val installedBuilds = this.myInstalledBuilds.toList()

    // stable open without Toolbox item
    val openItem = myAllRemoteItems.minByOrNull { it.quality.order } ?: myRootItem

    return ApplicationManagerModelRemoteEntryModel(
      rootItemModel,
      false,
      name,
      items,
      installedBuilds,
      ToolOpenItem.fromFeedItem(openItem)
    )
  }

  override fun equals(other: Any?): Boolean {
    if (other !is ApplicationManagerModelRemoteEntry) {
      return false
    }
    return this.toJSON() == other.toJSON()
  }

  override fun hashCode(): Int {
    return this.toJSON().hashCode()
  }

  companion object {
    /**
     * Sorts entries by their root item's orderValue, lowest first, and breaks ties by name and
     * version.
     */
    val compareForFeed: Comparator<ApplicationManagerModelRemoteEntry> = Comparator { a, b ->
        val ao = a.rootItem.orderValue
        val bo = b.rootItem.orderValue
        if (ao == bo) {
          RemoteFeedItem.Companion.compareByNameAndVersion
            .compare(a.rootItem, b.rootItem)
        } else {
          ao - bo
        }
      }
  }
}
