/*
 * Builds the list of remote feeds to download and the list of bundled feed resources. Remote feeds
 * point either at a staging host with account authentication or at the public download host, whose
 * locations pass through LinkUpdater so an enterprise setup can redirect them. A preview feed is
 * appended for signed-in users.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.FeedLocation
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.manager.StorageManager
import java.time.Instant

class FeedLocationProvider(private val userId: String,
                           private val linkUpdater: LinkUpdater,
                           private val accountManager: AccountManager,
                           private val settingsManager: SettingsManager,
                           private val storageManager: StorageManager) {
  fun feeds(): List<FeedLocation> {
    // The ARM feed is included only on Macs running on ARM; takeIf yields null elsewhere and
    // listOfNotNull drops it.
    val publicRelativeUrls = listOfNotNull(
      "/public-feed.feed.xz.signed?uuid=$userId&build=Toolbox-${Build.version}",
      "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm },
      "/thirdparty-feed.feed.xz.signed"
    )


    val destination = publicRelativeUrls.map { relativeUrl ->
      if (settingsManager.settings.value.internal.useStaging) {
        FeedLocation("https://secure.staging.toolbox.app/feeds/v1$relativeUrl", authenticator = Authenticator.JBA)
      }
      else {
        linkUpdater.updateIfNeeded(FeedLocation("https://download.jetbrains.com/toolbox/feeds/v1$relativeUrl"))
      }
    }
    return destination + previewFeed()
  }

  private fun previewFeed(): List<FeedLocation> {
    // Offered only while an account is signed in and the stored skip-until time, in epoch
    // milliseconds, is already in the past.
    return if (accountManager.jba.activeAccount.value != null && storageManager.storage.value.skipUpdatePreviewFeedUntil < Instant.now().toEpochMilli()) {
      listOf(FeedLocation("https://preview.feed.toolbox.app/feeds/v1/preview.feed.xz.signed", authenticator = Authenticator.JBA, true))
    }
    else {
      emptyList()
    }
  }

  fun feedsFromResources(): List<String> {
    return listOfNotNull(
      "/release.feed.xz.signed",
      "/public-feed-arm.feed.xz.signed".takeIf { OS.isMacArm },
      "/android-studio.feed.xz.signed"
    )
  }
}
