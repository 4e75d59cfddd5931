/*
 * Keeps the app's persisted settings in a state flow, loaded from a JSON file at construction. If
 * the file is missing, empty or unreadable, loadStorage builds a fresh Storage instead. Outside
 * install mode, the init block starts a collector on this IO scope that calls saveStorage for the
 * current value, and it back-fills firstRunDate when none is stored. The version and license
 * methods only update the flow, so writing them to disk depends on that collector.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.Onboarding
import com.jetbrains.toolbox.manager.StorageManager

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.time.Instant

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

class StorageManagerImpl(
    private val storageFile: File,
    isInstall: Boolean = false,
    suppressOnboarding: Boolean = false,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : StorageManager, CoroutineScope {

    /**
     * Used only for writing; loading goes through jsonx. With encodeDefaults, fields left at their
     * default values are still written to the file.
     */
    private val parser =
        Json {
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

    override val storage = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

    init {
        if (!isInstall) {
            // Persist every change of the storage to disk
            launch { storage.collect { saveStorage() } }
            // Reached only when the loaded file had no firstRunDate, since the fallback path
            // always sets one outside install mode; the date then comes from the parent
            // directory's modification time.
            if (storage.value.firstRunDate == null && !isInstall) {
                storage.update { it.copy(firstRunDate = Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString()) }
            }
        }
    }

    private fun loadStorage(isInstall: Boolean, suppressOnboarding: Boolean): Storage {
        return try {
            val text = storageFile.readText()
            // An empty file is routed into the IOException branch below, so it is treated like a
            // missing file.
            if (text.isEmpty()) throw IOException()
            jsonx.decodeFromString<Storage>(text)
        } catch (t: Throwable) {
            val defaultOnboarding = if (suppressOnboarding) Onboarding() else Onboarding.empty
            // In install mode firstRunDate stays null. Otherwise, a missing or empty file (an
            // IOException, which FileNotFoundException extends) dates the first run to now, while
            // any other failure, such as a parse error, uses the parent directory's modification
            // time.
            if (isInstall) Storage(
                firstRunDate = null,
                onboarding = defaultOnboarding,
            )
            else Storage(
                firstRunDate = when (t) {
                    is FileNotFoundException, is IOException -> Instant.now().toISOString()
                    else -> Instant.ofEpochMilli(storageFile.parentFile.lastModified()).toISOString()
                },

                onboarding = defaultOnboarding
            )
        }
    }

    internal fun saveStorage() {
        if (OS.isWindows) Win32Integration.setFileAttributesNormal(storageFile)
        storageFile.writeText(parser.encodeToString(storage.value))
    }

    fun checkLastStartedVersion() {
        // Snapshot builds never record their version, so the stored value keeps the last
        // non-snapshot build that ran.
        if (storage.value.lastStartedVersion != Build.version && !Build.isSNAPSHOT) {
            storage.update { it.copy(lastStartedVersion = Build.version) }
        }
    }

    fun isLicenseAgreementAccepted(fullLicenseAgreementHtml: String): Boolean {
        // The license is identified by the SHA-256 of its UTF-8 bytes; any change to the HTML
        // gives a new hash, which then counts as not accepted.
        val hash = MessageDigest.getInstance("SHA-256").let {
            it.update(fullLicenseAgreementHtml.toByteArray())
            it.digest().toHex()
        }
        return storage.value.acceptedLicenseAgreementHashes.any { it == hash }
    }

    fun setLicenseAgreementAccepted(fullLicenseAgreementHtml: String) {
        val hash = MessageDigest.getInstance("SHA-256").let {
            it.update(fullLicenseAgreementHtml.toByteArray())
            it.digest().toHex()
        }

        storage.update { it.copy(acceptedLicenseAgreementHashes = it.acceptedLicenseAgreementHashes + hash) }
    }
}
