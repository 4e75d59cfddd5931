/*
 * Converts loosely typed Kotlin values and maps into kotlinx JSON trees, and reads typed values
 * back out of such trees. The public json(Map) turns entries into pairs and hands them to the
 * private overload, which picks a conversion for each value by its runtime type. Nested lists and
 * maps are converted by toJsonNode, which recurses through them. The read helpers fall back to a
 * default when a node is missing or of the wrong kind. Instants are written as offset date-time
 * text in the system default zone.
 */
package com.jetbrains.toolbox.datamodel

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Decoding skips properties that no target class declares, and encoding writes properties that
 * still hold their default value; parseJsonObject parses with this instance.
 */
val jsonx: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * Same settings as jsonx, but output is indented by two spaces per level.
 */
val jsonxPrettyPrinted: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
    prettyPrintIndent = "  "
}

/**
 * Keys are kept as they are and only the values are converted, so a map of JsonElements passes
 * through unchanged.
 */
fun json(m: Map<String, Any?>): JsonObject {
    return json(m.entries.map{ it.key to it.value })
}

private fun json(items: Iterable<Pair<String, Any?>>): JsonObject {
    // Branches are tried in order; a LinkedHashMap must have only String keys, or the cast throws
    // ClassCastException.
    val map = items.map { (k, v) ->
        k to when (v) {
            is String -> JsonPrimitive(v)
            is Int -> JsonPrimitive(v)
            is Long -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Instant -> JsonPrimitive(
                DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(v.atZone(ZoneId.systemDefault())))

            is List<*> -> jsonArray(v.map {
                // List elements go through toJsonNode, which has no Instant or settings branch, so
                // a list holding either of those throws.
                it.toJsonNode()
            })

            is LinkedHashMap<*, *> -> JsonObject(v.entries.associate { (it.key as String) to it.value.toJsonNode() })
            is JsonElement -> v
            null -> JsonNull
            is ChannelSettings -> SelfSettings.parser.encodeToJsonElement(ChannelSettings.serializer(), v)
            is ProjectSettings -> SelfSettings.parser.encodeToJsonElement(ProjectSettings.serializer(), v)
            is InternalSettings -> SelfSettings.parser.encodeToJsonElement(InternalSettings.serializer(), v)
            is OrderingSettings -> SelfSettings.parser.encodeToJsonElement(OrderingSettings.serializer(), v)
            is PrivacyPolicySettings -> SelfSettings.parser.encodeToJsonElement(PrivacyPolicySettings.serializer(), v)
            is ProxySettings -> SelfSettings.parser.encodeToJsonElement(ProxySettings.serializer(), v)
            is ShellScriptsSettings -> SelfSettings.parser.encodeToJsonElement(ShellScriptsSettings.serializer(), v)
            is StatisticsSettings -> SelfSettings.parser.encodeToJsonElement(StatisticsSettings.serializer(), v)
            is NetworkSettings -> SelfSettings.parser.encodeToJsonElement(NetworkSettings.serializer(), v)
            is UISettings -> SelfSettings.parser.encodeToJsonElement(UISettings.serializer(), v)
            is ToolsSettings -> SelfSettings.parser.encodeToJsonElement(ToolsSettings.serializer(), v)
            is UpdateSettings -> SelfSettings.parser.encodeToJsonElement(UpdateSettings.serializer(), v)
            is JetBrainsAccountSettings -> SelfSettings.parser.encodeToJsonElement(JetBrainsAccountSettings.serializer(), v)
            else -> {
                // Any other type fails, including Double and map types other than LinkedHashMap.
                throw IllegalStateException("Unknown value type ${v::class.simpleName}")
            }
        }
    }

    // If two pairs share a key, toMap keeps the later value.
    return JsonObject(map.toMap())
}

fun MutableMap<String, JsonElement>.put(k: String, s: String?) {
    // kotlinx maps a null string to JsonNull, so a missing value still creates the key.
    put(k, JsonPrimitive(s))
}
fun MutableMap<String, JsonElement>.put(k: String, b: Boolean) {
    put(k, JsonPrimitive(b))
}
/**
 * Lets callers write m["k"] = nested, which stores the map as a JsonObject the same way put does.
 */
operator fun MutableMap<String, JsonElement>.set(k: String, v: Map<String, JsonElement>) {
    put(k, json(v))
}
fun MutableMap<String, JsonElement>.put(k: String, v: Map<String, JsonElement>) {
    put(k, json(v))
}

/**
 * Formats an Instant with the system default zone offset and parses such text back into one.
 */
val TOOLBOX_FORMATTER: DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME.withZone(ZoneId.systemDefault())

/**
 * Gives the same text as the Instant branch in json, with the local offset attached.
 */
fun Instant.toISOString() : String {
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(atZone(ZoneId.systemDefault()))
}

/**
 * Any offset written in the text is dropped by LocalDateTime.from, so the wall-clock time is read
 * at zoneOffset instead; malformed text throws DateTimeParseException.
 */
fun parseDateTime(str :String, zoneOffset: ZoneOffset): Instant {
    return LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(str)).toInstant(zoneOffset)
}

fun jsonArray(nodes: Iterable<JsonElement>): JsonArray {
    return JsonArray(nodes.toList())
}

/**
 * A JsonArray is an Iterable, so it is rebuilt element by element; each JsonElement inside passes
 * through unchanged.
 */
fun Any?.toJsonNode() : JsonElement =
    when (this) {
        null -> JsonNull
        is JsonObject -> this
        is String -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is JsonPrimitive -> this
        is Iterable<*> -> jsonArray(this.map { it.toJsonNode() })
        is LinkedHashMap<*, *> -> JsonObject(this.entries.associate { (it.key as String) to it.value.toJsonNode() })
        else -> throw Exception("Cannot convert ${this?.javaClass} to JSON node")
    }

/**
 * A null or non-object element becomes an empty object, so later lookups find nothing instead of
 * throwing.
 */
fun JsonElement?.toObject(): JsonObject =
    this as? JsonObject ?: JsonObject(mapOf())

/**
 * jsonPrimitive throws if the element is an object or array; null, JsonNull and non-boolean text
 * give the default.
 */
fun JsonElement?.toBool(default: Boolean = false): Boolean =
    this?.jsonPrimitive?.booleanOrNull ?: default

/**
 * Content that is not an integer, for example 3.5, gives the default.
 */
fun JsonElement?.toInt(default: Int = 0): Int =
    this?.jsonPrimitive?.intOrNull ?: default

/**
 * JsonNull gives the default; for a number primitive the content is its text, so 42 becomes "42".
 */
fun JsonElement?.asString(default: String = ""): String =
    this?.jsonPrimitive?.contentOrNull ?: default

fun JsonElement?.asText(default: String = ""): String =
    this?.asString(default) ?: default

/**
 * Each step needs an object: on {"a":{"b":1}} the path a,b gives 1, on {} it gives null, on
 * {"a":1} it throws; an empty path returns the receiver.
 */
fun JsonElement?.get(vararg path: String): JsonElement? = path.fold(
    this
) { acc, s -> acc?.jsonObject?.get(s) }

/**
 * The bytes are decoded as UTF-8, and the top-level value must be an object, or jsonObject throws.
 */
fun parseJsonObject(buf: ByteArray, contextMoniker: String) : JsonObject =
    buf.inputStream().use { jsonx.parseToJsonElement(String(it.readAllBytes(), Charsets.UTF_8)) }.jsonObject
