/*
 * Reapplies the UI language when settings switch to a different locale. It first applies the
 * language without downloaded data, then again with localization for the current remote feed.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.i18n.downloadFeedLocalization
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.setupLanguage

internal class SelfSettingsCollector(
  private val remotes: RemoteApplications,
  private val downloadManager: DownloadManagerImpl,
  private val accountManager: AccountManagerImpl,
) {
  suspend fun collect(settings: SelfSettings) {
    val newLanguage = settings.ui.language
    // A settings change that keeps the same locale skips both steps, so unrelated edits start no
    // download.
    if (i18n.locale != newLanguage.locale) {
      newLanguage.setupLanguage()
      downloadFeedLocalization(newLanguage, remotes.remoteFeed.value, downloadManager, accountManager)?.use {
        newLanguage.setupLanguage(it)
      }
    }
  }
}
