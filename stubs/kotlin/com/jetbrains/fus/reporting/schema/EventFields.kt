// Stand-in for the maker's FUS reporting library (com.jetbrains.fus.reporting.schema), which is not to be used:
// the typed fields an event carries. Each field names the key it is logged under and turns a value into what
// the event log holds (a String, a Number or a Boolean). How a value is checked is up to the allowed list
// (see com.intellij.internal.statistic.eventLog.validator); the rule names given here say which of its rules
// applies.
package com.jetbrains.fus.reporting.schema

abstract class EventField<T : Any>(val name: String) {
  /** The value as the event log holds it, or null when [value] is not of this field's type. */
  abstract fun toLogValue(value: Any): Any?
}

class StringEventField(name: String, val allowedValues: List<String>? = null, val ruleName: String? = null) : EventField<String>(name) {
  override fun toLogValue(value: Any): Any? = value as? String
}

class IntEventField(name: String) : EventField<Int>(name) {
  override fun toLogValue(value: Any): Any? = value as? Int
}

class LongEventField(name: String) : EventField<Long>(name) {
  override fun toLogValue(value: Any): Any? = value as? Long ?: (value as? Int)?.toLong()
}

class FloatEventField(name: String) : EventField<Float>(name) {
  override fun toLogValue(value: Any): Any? = value as? Float ?: (value as? Double)?.toFloat()
}

class BooleanEventField(name: String) : EventField<Boolean>(name) {
  override fun toLogValue(value: Any): Any? = value as? Boolean
}

/** Logs an enum constant as the text [transform] gives (its toString() unless told otherwise). */
class EnumEventField<T : Any>(name: String, private val enumClass: Class<T>, private val transform: (T) -> String) : EventField<T>(name) {
  override fun toLogValue(value: Any): Any? = if (enumClass.isInstance(value)) transform(enumClass.cast(value)) else null
}

object EventFields {
  /** A string that must be one of [allowedValues]. */
  fun String(name: String, allowedValues: List<String>) = StringEventField(name, allowedValues = allowedValues)

  /** A string that must be a value of the allowed list's enum named [enumRef]. */
  fun StringValidatedByEnum(name: String, enumRef: String) = StringEventField(name, ruleName = "{enum#$enumRef}")

  /** A string that must match the allowed list's regexp named [regexpRef]. */
  fun StringValidatedByRegexp(name: String, regexpRef: String) = StringEventField(name, ruleName = "{regexp#$regexpRef}")

  fun Int(name: String) = IntEventField(name)

  fun Long(name: String) = LongEventField(name)

  fun Float(name: String) = FloatEventField(name)

  fun Boolean(name: String) = BooleanEventField(name)

  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>, transform: (T) -> String = { it.toString() }) =
    EnumEventField(name, enumClass, transform)

  inline fun <reified T : Enum<*>> Enum(name: String, noinline transform: (T) -> String = { it.toString() }) =
    Enum(name, T::class.java, transform)
}
