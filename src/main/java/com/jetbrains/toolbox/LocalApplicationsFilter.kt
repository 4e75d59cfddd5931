/*
 * Decides whether a remote feed item fits a local channel's update preferences, and converts those
 * preferences to and from channel settings. A filter is built from a feed item or from settings,
 * then changed through updateQuality, toggleVersionFilter and skipUpdate. accept then sorts
 * candidate items into DECLINED, SKIPPED or ACCEPTED. toFilterInSettings and
 * updateFilterSettingsJSON write the current state back out.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationMajorVersion
import com.jetbrains.toolbox.datamodel.ApplicationQuality
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UpdateFilter
import java.time.Instant

class LocalApplicationsFilter(private var myApplicationType: String,
                              private var myQualityLevel: ApplicationQuality?,
                              private var myVersionLevel: ApplicationMajorVersion?,
                              skippedUpdates: List<String>) {

  /**
   * Copied into a private mutable list so that skipUpdate never changes the list the caller passed
   * in.
   */
  private val mySkippedUpdates: MutableList<String> = skippedUpdates.toMutableList()

  /**
   * Copy constructor that duplicates the skipped list, so a skip added to one filter never shows
   * up in the other.
   */
  constructor(other: LocalApplicationsFilter) : this(other.myApplicationType,
                                                    other.myQualityLevel,
                                                    other.myVersionLevel,
                                                    other.mySkippedUpdates.toMutableList())

  companion object {
    // Sets no version constraint and skips nothing, so accept later declines only items of another
    // type, a higher quality order or an expired date.
    fun fromFeedItem(item: RemoteFeedItem) = LocalApplicationsFilter(item.applicationType, item.quality, null, emptyList())

    fun fromFeedItem(item: LocalFeedItem) = fromFeedItem(item.feedItem)

    fun fromSettingsJSON(json: ChannelSettings?): LocalApplicationsFilter {
      // Only a non-empty application id counts as settings; null settings, a null filter or an
      // empty id all reach the exception below.
      json?.filter?.applicationId?.takeUnless { it.isEmpty() }?.let {
        return LocalApplicationsFilter(json.filter.applicationId ?: "", json.filter.quality, json.filter.version, json.filter.skipped)
      }

      throw IllegalStateException("No settings were found")
    }
  }

  fun quality(): ApplicationQuality? = myQualityLevel

  fun majorVersion(): ApplicationMajorVersion? = myVersionLevel

  fun updateQuality(quality: ApplicationQuality) {
    myQualityLevel = quality
  }

  /**
   * The argument is used only when no version filter is set; while one is set, any call clears it,
   * whatever version is passed.
   */
  fun toggleVersionFilter(version: ApplicationMajorVersion) {
    if (myVersionLevel == null) {
      myVersionLevel = version
    } else {
      myVersionLevel = null
    }
  }

  fun skipUpdate(build: String) {
    mySkippedUpdates.add(build)
  }

  /**
   * A missing quality level is exported as ApplicationQuality.Default, and the skipped list goes
   * out as a separate copy.
   */
  fun toFilterInSettings(): UpdateFilter {
    return UpdateFilter(myApplicationType,
                        myQualityLevel ?: ApplicationQuality.Default,
                        myVersionLevel,
                        mySkippedUpdates.toMutableList())
  }

  /**
   * Only the filter field is replaced; all other settings fields are carried over by the data
   * class copy.
   */
  fun updateFilterSettingsJSON(data: ChannelSettings): ChannelSettings {
    return data.copy(filter = toFilterInSettings())
  }

  /**
   * Checks run in a fixed order (type, quality, version, expiry, skipped), and the first failure
   * decides the result, so an expired build that was also skipped is DECLINED, not SKIPPED.
   */
  fun accept(item: RemoteFeedItem): AcceptionLevels {
    // An item matches when its own type is ours or when it lists our type among the types it
    // supersedes.
    if (myApplicationType != item.applicationType
        && !item.supersededTypes.contains(myApplicationType)) return AcceptionLevels.DECLINED

    val itemQuality = item.quality
    // A higher order is rejected. For example, with a filter quality order of 1, an item of order
    // 2 is DECLINED and an item of order 0 passes.
    myQualityLevel?.let { if (it.order < itemQuality.order) return AcceptionLevels.DECLINED }
    myVersionLevel?.let { if (it.order != item.majorVersion.order) return AcceptionLevels.DECLINED }
    item.expirationDate?.let { if (it < Instant.now()) return AcceptionLevels.DECLINED }
    // A build in the skipped list yields SKIPPED; otherwise the elvis falls through to ACCEPTED.
    mySkippedUpdates.takeIf { !it.contains(item.build) } ?: return AcceptionLevels.SKIPPED

    return AcceptionLevels.ACCEPTED
  }

}
