/*
 * Helpers for the feed loader: reading key/value properties, matching feed OS names against the
 * running platform, and loading patches filtered by capabilities, OS and validity.
 */
@file:JvmName("ApplicationFeedJSONLoaderKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteOs
import com.jetbrains.toolbox.datamodel.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * A missing or non-array 'properties' gives an empty map. Items lacking key or value, or with
 * either blank, are skipped, and a repeated key keeps the last value.
 */
internal fun loadProperties(json: JsonObject): Map<String, String> {
    val properties = json["properties"] as? JsonArray ?: return emptyMap()
    return buildMap {
        properties.forEach { prop ->
            val key = prop.get("key")?.asText() ?: return@forEach
            val value = prop.get("value")?.asText() ?: return@forEach
            if (key.isNotBlank() && value.isNotBlank()) {
                put(key, value)
            }
        }
    }
}


/**
 * Only the current platform's name passes: on Linux, "linux" is accepted while "mac" and "" are
 * rejected. If no platform flag is set, every name passes.
 */
internal fun acceptOS(os: String): Boolean {
    return when {
        OS.isWindows && os != "windows" -> false
        OS.isLinux && os != "linux" -> false
        OS.isMac && os != "mac" -> false
        else -> true
    }
}

/**
 * Same rule, applied to a patch's decoded RemoteOs.
 */
private fun acceptOS(os: RemoteOs): Boolean {
    return when {
        OS.isWindows && os != RemoteOs.Windows -> false
        OS.isLinux && os != RemoteOs.Linux -> false
        OS.isMac && os != RemoteOs.MacOs -> false
        else -> true
    }
}

/**
 * Patches are checked against capabilities before decoding, and OS and validity after. A non-array
 * 'patches' yields an empty list.
 */
fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
    val patches = myJson["patches"] as? JsonArray ?: return emptyList()
    val result = mutableListOf<RemotePatchItem>()
    for (patch in patches) {
        val itemRequirements = patch.get("requirements")?.jsonObject ?: JsonObject(emptyMap())
        val compatibilityIssues = capabilities.checkCompatibilityIssues(itemRequirements)
        if (compatibilityIssues.isNotEmpty()) {
            continue
        }
        val parsed = jsonx.decodeFromJsonElement(RemotePatchItem.serializer(), patch)
        if (acceptOS(parsed.os) && parsed.isValid()) {
            result += parsed
        }
    }
    return result
}
