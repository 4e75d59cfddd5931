package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums

/**
 * Secrets (account tokens, the proxy password) kept in the system keychain, one entry per id and
 * service.
 */
interface Keychain {
    /**
     * Name of the backend in use, as stored in Storage.keychainBackend.
     */
    val backend: String

    /**
     * Returns null when no entry exists or reading it was refused.
     */
    fun fetchFromKeychain(id: String, service: String = DEFAULT_SERVICE): String?

    fun writeToKeychain(id: String, value: String, service: String = DEFAULT_SERVICE)

    /**
     * Acts on the entry for this id and service only.
     */
    fun resetInKeychain(id: String, service: String = DEFAULT_SERVICE)

    companion object {
        // Used whenever a call gives no service. Entries written under another service are not
        // found without it.
        const val DEFAULT_SERVICE = "Toolbox"
    }
}

/**
 * The backend for statistics, or null when it is none of the known ones.
 */
fun keychainBackend(keychain: Keychain): FusEnums.KeychainBackend? =
    FusEnums.KeychainBackend.entries.firstOrNull { it.name.equals(keychain.backend, ignoreCase = true) }
