/*
 * Sets the UI language from the current settings, then reapplies it with downloaded localization
 * each time the remote feed emits.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.i18n.setupLanguage
import kotlinx.coroutines.flow.collectLatest

internal class LanguageSettingsCollectionJob(
  private val selfSettingsManager: SettingsManagerImpl,
  private val remotes: RemoteApplications,
  private val downloadManager: DownloadManagerImpl,
  private val accountManager: AccountManagerImpl,
) {
  suspend fun run() {
    selfSettingsManager.settings.value.ui.language.setupLanguage()
    // collectLatest cancels an unfinished collect for an older feed when a newer one arrives, so
    // only the latest feed's localization gets applied.
    remotes.remoteFeed.collectLatest(RemoteFeedCollector(selfSettingsManager, downloadManager, accountManager)::collect)
  }
}
