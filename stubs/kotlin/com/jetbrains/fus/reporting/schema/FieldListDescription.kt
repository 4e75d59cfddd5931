// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.schema), which is not to be used:
// an event's fields as named properties. A subclass declares `var x: T? by field(EventFields...)`; the
// properties set when the event is logged become its data, in the order they are declared.
package com.jetbrains.fus.reporting.schema

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class FieldListDescription {
  private val fields = mutableListOf<EventField<*>>()
  private val values = HashMap<String, Any>()

  protected fun <T : Any> field(eventField: EventField<T>): ReadWriteProperty<FieldListDescription, T?> {
    fields += eventField
    return object : ReadWriteProperty<FieldListDescription, T?> {
      @Suppress("UNCHECKED_CAST")
      override fun getValue(thisRef: FieldListDescription, property: KProperty<*>): T? = values[eventField.name] as T?

      override fun setValue(thisRef: FieldListDescription, property: KProperty<*>, value: T?) {
        if (value == null) values.remove(eventField.name) else values[eventField.name] = value
      }
    }
  }

  /** The fields that are set, by the key each is logged under, as the event log holds them. */
  fun toLogData(): MutableMap<String, Any> {
    val data = LinkedHashMap<String, Any>()
    for (field in fields) {
      val value = values[field.name] ?: continue
      field.toLogValue(value)?.let { data[field.name] = it }
    }
    return data
  }
}
