/*
 * Migrates stored secrets on Windows, once, from account-only credential entries to entries that
 * the current Keychain keys by service name and id. rewriteTokens walks every account of each
 * provider, then a fixed system-proxy entry, and finally sets a storage flag so later calls return
 * at once. rewriteToken copies each secret, reads it back, and only then deletes the old entry.
 */
package com.jetbrains.toolbox.keychain

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.accounts.AccountProvider
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class WindowsKeychainFixer(
  private val storageManager: StorageManager,
  private val deprecatedKeychain: DeprecatedWindowsKeychainBackend = DeprecatedWindowsKeychainBackend(),
  private val currentKeychain: Keychain
) {

  fun rewriteTokens(providers: List<AccountProvider<*, *>>) {
    if (OS.isWindows.not() || storageManager.storage.value.addedServiceNameToAccountTokens) return

    // With no providers the flag stays unset and even system-proxy is skipped, so the whole
    // migration runs again on the next call.
    if (providers.isEmpty()) return

    for (accountProvider in providers) {
      for (account in accountProvider.accounts.value) {
        // Space accounts were stored under their username and others under their id; the new entry
        // always uses the id.
        val oldId = when (account) {
          is SpaceAccount -> account.username
          else -> account.id
        }

        Logger.debug("Rewriting token for $oldId")
        rewriteToken(accountProvider.providerName(), account.id, oldId)
      }
    }
    rewriteToken("Toolbox", "system-proxy", "system-proxy")

    // The flag is set even if some tokens failed to migrate.
    storageManager.storage.update {
      it.copy(addedServiceNameToAccountTokens = true)
    }
    Logger.info("Win tokens were updated")
  }

  private fun rewriteToken(serviceName: String, id: String, oldId: String) {
    val secret = deprecatedKeychain.getPasswordDeprecated(serviceName, oldId)
    secret?.let {
      currentKeychain.writeToKeychain(id, it, serviceName)
    }
    // Reading back also covers a secret already under the new key: its old entry is still deleted,
    // and if neither exists a warning is logged.
    val saved = currentKeychain.fetchFromKeychain(id, serviceName)
    if (saved == null) {
      Logger.warn("Could not save secret $id with new key")
    } else {
      deprecatedKeychain.setPasswordDeprecated(serviceName, oldId, "")
    }
  }
}
