/*
 * Reads build metadata from the classpath resource build.properties once, when the object is first
 * used, and fills every property from it in the init block. Missing keys fall back to fixed
 * defaults. The display names and the user agent are all built from the resolved version, so they
 * always agree with it.
 */
package com.jetbrains.toolbox

import java.util.Properties

object Build {
    val isSNAPSHOT: Boolean
    val version: String

    private val buildDate: String
    val buildYear: String

    // Format:
    // JetBrains Toolbox <version>
    val applicationFullNameVersion: String

    // Format:
    // JetBrains Toolbox <version> (<buildDate>)
    val applicationFullNameVersionBuildDate: String

    // Format:
    // Toolbox/<version> (<os.name>)
    val userAgent: String

    init {
        val props = Properties()
        Build::class.java.getResourceAsStream("/build.properties").use {
            props.load(it)
        }

        // Kotlin's nullable toBoolean gives false for a missing key, and true only for "true" in
        // any letter case.
        isSNAPSHOT = props.getProperty("isSnapshot").toBoolean()
        version = props.getProperty("version") ?: "1.0"
        buildDate = props.getProperty("buildDate") ?: "unknown"
        buildYear = props.getProperty("buildYear") ?: "unknown"
        applicationFullNameVersion = "JetBrains Toolbox $version"
        applicationFullNameVersionBuildDate = "JetBrains Toolbox $version ($buildDate)"
        // The OS name comes from the JVM system property, not from the properties file.
        userAgent = "Toolbox/$version (${System.getProperty("os.name")})"
    }
}
