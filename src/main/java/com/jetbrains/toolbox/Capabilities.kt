/*
 * Describes the running host as a map of named facts: the app version, OS type, kernel name and
 * version, CPU architecture and glibc version. It then passes that map, together with a JSON
 * requirements object, to Query. The result is a list of compatibility issue strings. A feed
 * item's package requirements go through the same path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import kotlinx.serialization.json.JsonObject
import org.tinylog.kotlin.Logger

class Capabilities(
    overrideCapabilities: Map<String, Any> = mapOf()
) {
    /**
     * Because the overrides come last in the map sum, any override key replaces the detected value
     * of the same name, and override keys that are not listed here are added.
     */
    private val capabilities = mapOf(
        "toolbox_version" to Version(Build.version),
        "os" to OS.type,
        "os_kernel" to OS.kernelName,
        "os_version_major" to (OS.kernelVersion.components.getOrNull(0) ?: ""),
        "os_version_minor" to (OS.kernelVersion.components.getOrNull(1) ?: ""),
        "os_version_micro" to (OS.kernelVersion.components.getOrNull(2) ?: ""),
        "os_version" to OS.kernelVersion,
        "cpu_arch" to OS.cpuArch,
        "glibc" to OS.glibcVersion,
    ) + overrideCapabilities

    fun checkCompatibilityIssues(requirements: JsonObject): List<String> {
        val query = Query(capabilities)
        return query.evaluate(requirements)
    }

    /**
     * A package with no requirements is checked against an empty JSON object.
     */
    fun checkCompatibilityIssues(feedItem: RemoteFeedItem): List<String> {
        val requirements = feedItem.`package`.requirements ?: JsonObject(mapOf())
        return checkCompatibilityIssues(requirements)
    }

    /**
     * Writes one info line per capability, including overridden ones.
     */
    fun dump() {
        for ((key, value) in capabilities) {
            Logger.info("$key = $value")
        }
    }
}
