// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.lion3), which is not to be used:
// builds usage events from the schema's groups and fields and hands them to the writer.
package com.jetbrains.fus.reporting.lion3

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.lion3.LogEventAction
import com.jetbrains.fus.reporting.model.lion3.LogEventGroup
import com.jetbrains.fus.reporting.schema.DescriptionEventId
import com.jetbrains.fus.reporting.schema.EventId
import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.fus.reporting.schema.FieldListDescription
import com.jetbrains.fus.reporting.schema.FieldsEventId
import org.tinylog.kotlin.Logger

class FeatureUsageLogger(
  private val recorderVersion: Int,
  private val sessionId: String,
  private val build: String,
  private val bucket: Int,
  private val writer: FeatureUsageLogWriter,
) {
  /**
   * Logs [event] with [values] given in the order of its fields; a null value leaves its field out. An event
   * whose values do not fit its fields is not logged.
   */
  fun log(event: FieldsEventId, vararg values: Any?) {
    if (values.size != event.fields.size) {
      Logger.error("FUS event ${event.group.id}.${event.eventId} takes ${event.fields.size} values, got ${values.size}")
      return
    }
    val data = LinkedHashMap<String, Any>()
    event.fields.forEachIndexed { i, field ->
      val value = values[i] ?: return@forEachIndexed
      data[field.name] = field.toLogValue(value) ?: run {
        Logger.error("FUS event ${event.group.id}.${event.eventId}: $value does not fit field ${field.name}")
        return
      }
    }
    write(event, data)
  }

  /** Logs [event] with the fields that [fields] sets on a new description. */
  fun <D : FieldListDescription> logVararg(event: DescriptionEventId<D>, fields: D.() -> Unit) {
    write(event, event.description().apply(fields).toLogData())
  }

  /** Logs that [group] is in use in this build, whether or not any of its events happen. */
  fun logBaseline(group: EventLogGroup) {
    writer.writeEvent(newEvent(group, LogEvent.BASELINE_EVENT_ID, LinkedHashMap()))
  }

  private fun write(event: EventId, data: MutableMap<String, Any>) {
    writer.writeEvent(newEvent(event.group, event.eventId, data))
  }

  private fun newEvent(group: EventLogGroup, eventId: String, data: MutableMap<String, Any>) = LogEvent(
    recorderVersion = recorderVersion.toString(),
    session = sessionId,
    build = build,
    bucket = bucket.toString(),
    time = System.currentTimeMillis(),
    group = LogEventGroup(group.id, group.version.toString()),
    event = LogEventAction(eventId, group.type == EventLogGroup.Type.STATE, data),
  )
}
