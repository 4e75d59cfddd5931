package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.datamodel.FreshnessPeriod
import com.jetbrains.toolbox.manager.Onboarding
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so stored data missing any field still decodes.
 */
@Serializable
data class Storage(

  /**
   * The app version for which the compatibility issues were last shown to the user.
   */
  val compatibilityIssuesVersion: String? = null,

  val displayAvailableTools: Boolean = true,

  val displayManuallyInstalledTools: Boolean = true,

  val displayAutomaticallyInstalledTools: Boolean = true,

  val displayOnlineTools: Boolean = true,

  val firstRunDate: String? = null,

  val selectedMainPageTab: Tab = Tab.Tools,

  /**
   * Stores hashes for all user accepted license agreements.
   */
  val acceptedLicenseAgreementHashes: List<String> = listOf(),

  val lastStartedVersion: String = Build.version,

  val lastShownWhatsNewVersion: String? = null,

  val toolFreshness: Map<String, FreshnessPeriod> = mapOf(),

  val dataloreConnected: Boolean = false,

  val skipUpdatePreviewFeedUntil: Long = 0L,

  val addedServiceNameToAccountTokens: Boolean = false,

  val onboarding: Onboarding = Onboarding(),

  val displayProjectLists: Map<String, Boolean> = mapOf(),

  val displayAvailableServices: Boolean = true,

  val preferredKeychain: String? = null,

  /**
   * The keychain backend that was picked at the last start.
   */
  val keychainBackend: String? = null,

  val lastUpdateCheckTime: Long = 0L,

  val lastUpdatesNotificationTime: Long = 0L
) {
  fun getFreshnessPeriodFor(applicationType: String, launchDate: Instant?): FreshnessPeriod? {
    // A stored period always wins, even when a launch date is given; the launch date is consulted
    // only when the map has no entry for this type.
    var period = toolFreshness[applicationType]
    // With neither a stored period nor a launch date the result is null. The fallback is computed
    // on each call and never written back into toolFreshness.
    if (period == null && launchDate != null) {
      // Tools without a stored period count as unseen from their launch date
      val freshnessPeriod = FreshnessPeriod(
        Freshness.Unseen,
        launchDate.plus(Freshness.Unseen.days.toLong(), ChronoUnit.DAYS)
      )

      period = freshnessPeriod
    }

    return period
  }
}
