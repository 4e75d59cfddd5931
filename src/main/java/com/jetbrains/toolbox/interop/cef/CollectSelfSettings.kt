/*
 * Applies each new settings value to the running app: it passes the settings to remote bridges,
 * overrides the download manager's default repository and sets or clears the proxy credentials
 * stored in the native layer. collectLatest suspends for as long as the flow lives. When a newer
 * value arrives it cancels the block still running, so only the latest settings are sure to be
 * fully applied.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import org.tinylog.kotlin.Logger

private suspend fun CoroutineScope.collectSelfSettings(
    selfSettingsManager: SettingsManagerImpl,
    remotes: RemoteApplications,
    downloadManager: DownloadManagerImpl,
    accountManager: AccountManagerImpl,
) {
    selfSettingsManager.settings.collectLatest { settings ->
        val remoteBridges = remotes.bridges

        // Bridges hear about changes only when the build's package prefix contains ".dev"; other
        // builds skip this step.
        if (com.jetbrains.toolbox.BuildConfig.PACKAGE_PREFIX.contains(".dev")) {
            Logger.info("Updating remote bridges for changed settings")
            for (remoteBridge in remoteBridges) {
                remoteBridge.value.settingsUpdated(settings)
            }
        }

        // A null or empty gateway leaves the current default repository as it is; nothing here
        // resets it.
        if (settings.externalUrls.pluginsGateway != null &&
            settings.externalUrls.pluginsGateway.isNotEmpty()
        ) {
            Logger.info("Force setting the tbe plugin gateway ${settings.externalUrls.pluginsGateway}")
            downloadManager.setDefaultRepository(settings.externalUrls.pluginsGateway)
        }

        if (settings.proxy.enabledCredentials) {
            // The password is handed over as a CharArray built from the settings string.
            CefNative.setStoredCredentials(
                ProxyCredentials(
                    settings.proxy.username,
                    settings.proxy.password.toCharArray()
                )
            )
        } else {
            // Passing null clears credentials stored by an earlier value, so turning
            // enabledCredentials off takes effect.
            CefNative.setStoredCredentials(null)
        }
    }
}
