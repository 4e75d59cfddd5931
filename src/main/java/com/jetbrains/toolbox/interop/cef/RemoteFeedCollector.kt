/*
 * Loads feed localization for the language currently in settings and applies it.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.i18n.downloadFeedLocalization
import com.jetbrains.toolbox.i18n.setupLanguage

class RemoteFeedCollector(
  private val selfSettingsManager: SettingsManagerImpl,
  private val downloadManager: DownloadManagerImpl,
  private val accountManager: AccountManagerImpl,
) {
  suspend fun collect(value: RemoteFeed) {
    val language = selfSettingsManager.settings.value.ui.language
    // A null result leaves the language as it was set before. Otherwise use closes the returned
    // resource after setupLanguage has consumed it.
    downloadFeedLocalization(language, value, downloadManager, accountManager)?.use {
      language.setupLanguage(it)
    }
  }
}
