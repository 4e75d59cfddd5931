/*
 * Turns a signed, XZ-compressed application feed into a ParsedApplicationFeedJSON. parse has the
 * signature manager verify and hand over the stream, then decompresses and decodes it to a JSON
 * object. consumeFeedJson then runs one loader per section: included feeds, entries, services,
 * patches, properties and translation URLs. Entries and patches are filtered against the running
 * OS and the injected Capabilities, and feed locations and entries go through the LinkUpdater
 * before they are kept. Malformed structure is reported through errorResult, while properties and
 * PO URLs fall back to empty maps.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.ServiceInfo
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toObject
import com.jetbrains.toolbox.feed.LinkUpdater
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.tinylog.kotlin.Logger
import org.tukaani.xz.XZInputStream
import java.io.InputStream

class ApplicationFeedJSONLoader internal constructor(
    private val signatures: SignatureManager,
    private val capabilities: Capabilities,
    private val linkUpdater: LinkUpdater,
) {
    /**
     * The decoding lambda runs inside consumeAndVerify, whose result parse returns. A
     * decompression or JSON error, or a top-level value that is not an object (for example a JSON
     * array), goes to errorResult with the cause attached.
     */
    fun parse(url: String, data: InputStream): ParsedApplicationFeedJSON {
        return signatures.consumeAndVerify(data) { response ->
            val json = try {
                // use closes the XZ stream after decoding, whether or not decoding fails.
                XZInputStream(response).use {
                    jsonx.decodeFromStream(JsonElement.serializer(), it)
                }
            } catch (t: Throwable) {
                Logger.debug(t, "Failed to parse JSON document. ${t.message}")
                errorResult("Failed to parse JSON. ${t.message}", t)
            }
            if (json !is JsonObject) {
                Logger.debug("Failed to parse JSON document: JSON Object was expected, but was $json")
                errorResult("Failed to parse JSON document: JSON Object was expected")
            }
            consumeFeedJson(url, json.toObject())
        }
    }

    /**
     * Each section loads in its own runCatching, so a failure in one does not stop the others from
     * loading. Failures of includes, entries and patches are collected and passed to errorResult
     * together.
     */
    private fun consumeFeedJson(url: String, json: JsonObject): ParsedApplicationFeedJSON {
        val includes = runCatching { loadFeeds(json) }
        val items = runCatching { loadRemoteFeedItems(json, capabilities) }
        val services = runCatching { loadServices(json) }
        val patches = runCatching { loadRemotePatches(json, capabilities) }
        val properties = runCatching { loadProperties(json) }.getOrDefault(emptyMap())
        val poUrls = runCatching { loadPoUrls(json) }.getOrDefault(emptyMap())

        val allErrors = listOf(includes, items, patches).mapNotNull { it.exceptionOrNull() }
        if (allErrors.isNotEmpty()) {
            errorResult(allErrors)
        }
        return ParsedApplicationFeedJSON(
            feedGenerationTime = json["feed_generation_time"].asString(),
            includedFeeds = includes.getOrThrow(),
            feedItems = items.getOrThrow(),
            services = services.getOrThrow(),
            patches = patches.getOrThrow(),
            properties = FeedProperties(properties),
            poUrls = poUrls
        ).also { result ->
            Logger.debug(
                "Parsed feed from $url: feed generation time: ${result.feedGenerationTime}, " +
                        "includes: ${result.includedFeeds.size}, " +
                        "items: ${result.feedItems.size}, " +
                        "services: ${result.services.size}, " +
                        "patches: ${result.patches.size}"
            )
        }
    }

    /**
     * An absent 'feeds' gives an empty list, but a present non-array value or a non-object element
     * fails the whole section. Elements whose url is missing or empty are dropped by mapNotNull
     * instead of failing.
     */
    private fun loadFeeds(json: JsonObject): List<FeedLocation> {
        val el = json["feeds"] ?: return emptyList()
        val array = el as? JsonArray ?: errorResult("'feeds' element value must be array")
        return array.mapNotNull { feedElement ->
            val feed = feedElement as? JsonObject ?: errorResult("'feeds/feed' element must be object")
            val feedUrl = feed["url"]?.asText()
            if (feedUrl.isNullOrEmpty()) {
                null
            } else {
                val authenticator =
                    feed["auth"]?.let { jsonx.decodeFromJsonElement<Authenticator?>(Authenticator.serializer(), it) }
                // Whatever linkUpdater returns for the location is what gets listed.
                linkUpdater.updateIfNeeded(FeedLocation(feedUrl, authenticator))
            }
        }
    }

    /**
     * Each entry is checked in this order: OS match, then requirements against capabilities, then
     * decoding, link updating and validity. An entry that fails a check is skipped; only
     * structural or decoding errors fail the whole section.
     */
    private fun loadRemoteFeedItems(json: JsonObject, capabilities: Capabilities): List<RemoteFeedItem> {
        if (!json.containsKey("entries")) return emptyList()

        val result = mutableListOf<RemoteFeedItem>()
        val entries = json["entries"] as? JsonArray ?: errorResult("'entries' element value must be array")
        for (entry in entries) {
            val entryObject = entry as? JsonObject ?: errorResult("'entries/entry' element must be object")
            // A missing package or os yields an empty string, which acceptOS rejects on Windows,
            // Linux and Mac.
            val os = entryObject["package"]?.get("os")?.asText().orEmpty()
            if (!acceptOS(os)) {
                continue
            }
            // Missing requirements become an empty object, so the entry is checked as having no
            // requirements.
            val itemRequirements = entryObject["package"]?.get("requirements")?.jsonObject ?: JsonObject(emptyMap())
            val compatibilityIssues = capabilities.checkCompatibilityIssues(itemRequirements)
            if (compatibilityIssues.isNotEmpty()) {
                continue
            }
            val parsed = jsonx.decodeFromJsonElement(RemoteFeedItem.serializer(), entry)
            val item = linkUpdater.updateIfNeeded(parsed)
            if (!item.isValid()) { // filter out invalid items
                Logger.error("Failed to parse feed item: it is not valid after all: $item")
                continue
            }
            result += item
        }
        return result
    }

    /**
     * An absent 'services' gives an empty list; otherwise the whole value must decode as a list of
     * ServiceInfo.
     */
    private fun loadServices(json: JsonObject): List<ServiceInfo> {
        val services = json["services"] ?: return emptyList()
        return jsonx.decodeFromJsonElement(ListSerializer(ServiceInfo.serializer()), services)
    }


    /**
     * Gives an empty map when the lookup finds nothing. Each value must be a JSON primitive and
     * its content is used, so {"de": "a.po"} becomes de -> a.po.
     */
    private fun loadPoUrls(json: JsonObject): Map<String, String> {
        val poUrls = json.get("i18n", "gettext_po_urls")
        return poUrls?.jsonObject?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap()
    }
}
