// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.schema), which is not to be used:
// a group of usage events with its id and version; a COUNTER group reports each event as it happens, a STATE
// group reports how things are.
package com.jetbrains.fus.reporting.schema

class EventLogGroup(val id: String, val version: Int, val type: Type, val description: String? = null) {
  enum class Type { COUNTER, STATE }

  private val registered = mutableListOf<EventId>()

  /** The events registered in this group, in the order they were registered. */
  val events: List<EventId> get() = registered

  /** An event whose values are given in the order of [fields] when it is logged. */
  fun registerEvent(eventId: String, vararg fields: EventField<*>): FieldsEventId =
    FieldsEventId(this, eventId, fields.toList()).also { register(it) }

  /** An event whose values are the properties set on a new description from [description]. */
  fun <D : FieldListDescription> registerEvent(eventId: String, description: () -> D): DescriptionEventId<D> =
    DescriptionEventId(this, eventId, description).also { register(it) }

  private fun register(event: EventId) {
    require(registered.none { it.eventId == event.eventId }) { "Event ${event.eventId} is registered twice in group $id" }
    registered += event
  }
}

abstract class EventId(val group: EventLogGroup, val eventId: String)

class FieldsEventId(group: EventLogGroup, eventId: String, val fields: List<EventField<*>>) : EventId(group, eventId)

class DescriptionEventId<D : FieldListDescription>(group: EventLogGroup, eventId: String, val description: () -> D) : EventId(group, eventId)
