package com.jetbrains.toolbox.keychain

import com.jetbrains.keychain.KeychainBackend
import com.jetbrains.toolbox.Keychain
import org.tinylog.kotlin.Logger

/**
 * The app's secrets in the keychain backend picked for this system.
 */
class KeychainImpl(private val keychainBackend: KeychainBackend) : Keychain {
  override val backend: String
    get() = keychainBackend.name

  override fun fetchFromKeychain(id: String, service: String): String? =
    try {
      // A failed read is treated the same as a missing entry.
      keychainBackend.getPassword(service, id)
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to read $id of $service from the keychain")
      null
    }

  override fun writeToKeychain(id: String, value: String, service: String) {
    // Unlike reads, write failures reach the caller.
    keychainBackend.setPassword(service, id, value)
  }

  /**
   * An empty password removes the entry.
   */
  override fun resetInKeychain(id: String, service: String) {
    keychainBackend.setPassword(service, id, "")
  }
}
