/*
 * Tracks acceptance of the bundled agreement by comparing the version in the first line of
 * eua.html with the version last stored in Java preferences. Setting accepted to false removes the
 * Windows registry mark and ends the process. Setting it to true stores the bundled version in
 * preferences and, on Windows, in the registry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.Win32Integration

import kotlin.system.exitProcess

import org.tinylog.kotlin.Logger

internal class EndUserAgreementManagerImpl(private val keyName: String = "eua_accepted_version") : EndUserAgreementManager {
    /**
     * Only majorVersion() values are compared, so a minor bump in the bundled text still counts as
     * accepted, while a higher major requires accepting again.
     */
    override var accepted: Boolean
        get() = actualPrivacyPolicyVersion.majorVersion() <= lastAcceptedPrivacyPolicyVersion.majorVersion()
        set(isAccepted) {
            if (!isAccepted) {
                Logger.error("Privacy Policy not accepted! Exiting immediately")

                if (OS.isWindows) {
                    Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
                        "SOFTWARE\\JetBrains\\Platform",
                        "JetBrains.Accepted.eua")
                }
                // The setter never returns on rejection.
                exitProcess(1)
            }
            Logger.info("Privacy Policy accepted, storing on local machine")
            val version = actualPrivacyPolicyVersion.toString()
            JavaPreferences.write(KEY_PRIVACY_POLICY, keyName, version)

            if (OS.isWindows) {
                Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
                    "SOFTWARE\\JetBrains\\Platform",
                    "JetBrains.Accepted.eua",
                    version)
            }
        }

    override val euaText: String by lazy {
        Thread.currentThread().contextClassLoader.getResourceAsStream("eua.html")?.use {
            it.readAllBytes().toString(Charsets.UTF_8)
        } ?: ""
    }

    private val actualPrivacyPolicyVersion: Version by lazy {
        // The first line is expected as an HTML comment, so "<!-- 1.2 -->" becomes "1.2". Missing
        // or empty text gives Version.ZERO.
        if (euaText.isEmpty()) Version.ZERO
        else Version(euaText.reader().use { it.buffered().readLine() }.replace("<!-- ", "").replace(" -->", "").trim())
    }

    private val lastAcceptedPrivacyPolicyVersion: Version
        get() = Version(JavaPreferences.read(KEY_PRIVACY_POLICY, keyName) ?: "0")

    companion object {
      private const val KEY_PRIVACY_POLICY = "privacy_policy";
    }
}
