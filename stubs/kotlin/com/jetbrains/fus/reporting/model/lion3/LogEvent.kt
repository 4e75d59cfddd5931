// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.model.lion3), which is not to be
// used: one usage event as the event log holds it, one JSON object a line.
package com.jetbrains.fus.reporting.model.lion3

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

@Serializable
data class LogEvent(
  @SerialName("recorder_version") val recorderVersion: String,
  val session: String,
  val build: String,
  val bucket: String,
  val time: Long,
  val group: LogEventGroup,
  val event: LogEventAction,
) {
  companion object {
    /** The event that says a group is in use in this build, logged by FeatureUsageLogger.logBaseline. */
    const val BASELINE_EVENT_ID = "baseline"
  }
}

@Serializable
data class LogEventGroup(val id: String, val version: String)

/**
 * [data] maps each field's key to a String, a Number or a Boolean. [state] tells a state event (how things
 * are) from a counter event (something that happened).
 */
@Serializable
data class LogEventAction(
  val id: String,
  val state: Boolean = false,
  @Serializable(with = LogEventDataSerializer::class) val data: Map<String, Any> = emptyMap(),
)

/** Event data as a JSON object of primitives. */
object LogEventDataSerializer : KSerializer<Map<String, Any>> {
  private val json = MapSerializer(String.serializer(), JsonElement.serializer())
  override val descriptor = json.descriptor

  override fun serialize(encoder: Encoder, value: Map<String, Any>) {
    encoder.encodeSerializableValue(json, value.mapValues { (_, v) ->
      when (v) {
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
      }
    })
  }

  override fun deserialize(decoder: Decoder): Map<String, Any> {
    val data = LinkedHashMap<String, Any>()
    for ((key, element) in decoder.decodeSerializableValue(json)) {
      val p = element as? JsonPrimitive ?: continue
      data[key] = if (p.isString) p.content else p.booleanOrNull ?: p.longOrNull ?: p.doubleOrNull ?: p.content
    }
    return data
  }
}
