// Stand-in for the maker's statistics validator (com.intellij.internal.statistic.eventLog.validator), which is
// not to be used: the rules of an allowed list (EventGroupRemoteDescriptors, whose header tells the format),
// replaced as a whole by [update].
package com.intellij.internal.statistic.eventLog.validator

import com.jetbrains.fus.reporting.model.lion3.LogEvent
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors

class SimpleValidationRuleStorage<T : Comparable<T>>(
  metadata: EventGroupRemoteDescriptors,
  private val buildParser: (String) -> T?,
) : ValidationRuleStorage<T> {
  @Volatile
  private var groups: Map<String, GroupValidationRules> = compile(metadata)

  fun update(metadata: EventGroupRemoteDescriptors) {
    groups = compile(metadata)
  }

  override fun getGroupRules(groupId: String): GroupValidationRules? = groups[groupId]

  private fun compile(metadata: EventGroupRemoteDescriptors): Map<String, GroupValidationRules> {
    val regexps = HashMap<String, Regex>()
    fun regexp(pattern: String) = regexps.getOrPut(pattern) { Regex(pattern) }

    fun valueRule(rule: String): (Any) -> Boolean {
      val body = rule.removeSurrounding("{", "}")
      return when {
        body == rule -> { v -> v.toString() == rule }
        body.startsWith("enum#") -> {
          val values = metadata.enums[body.substringAfter('#')].orEmpty().toSet()
          ({ v -> v.toString() in values })
        }
        body.startsWith("enum:") -> {
          val values = body.substringAfter(':').split('|').toSet()
          ({ v -> v.toString() in values })
        }
        body.startsWith("regexp#") -> {
          val pattern = metadata.regexps[body.substringAfter('#')]
          if (pattern == null) ({ _ -> false }) else ({ v -> regexp(pattern).matches(v.toString()) })
        }
        body.startsWith("regexp:") -> {
          val pattern = body.substringAfter(':')
          ({ v -> regexp(pattern).matches(v.toString()) })
        }
        body == "int" -> { v -> v is Int || v is Long }
        body == "float" -> { v -> v is Number }
        body == "bool" -> { v -> v is Boolean }
        else -> { _ -> false }
      }
    }

    fun ranges(ranges: List<EventGroupRemoteDescriptors.Range>, parse: (String) -> Comparable<Any>?): (String) -> Boolean {
      if (ranges.isEmpty()) return { true }
      val bounds = ranges.map { r -> r.from?.let(parse) to r.to?.let(parse) }
      return { value ->
        val v = parse(value)
        v != null && bounds.any { (from, to) -> (from == null || v >= from) && (to == null || v < to) }
      }
    }

    @Suppress("UNCHECKED_CAST")
    val build = { s: String -> buildParser(s) as Comparable<Any>? }
    @Suppress("UNCHECKED_CAST")
    val version = { s: String -> s.trim().toIntOrNull() as Comparable<Any>? }

    return metadata.groups.associate { group ->
      val versionAllowed = ranges(group.versions, version)
      val buildAllowed = ranges(group.builds, build)
      val events = group.events.toSet()
      val fields = group.fields.mapValues { (_, rules) -> rules.map(::valueRule) }
      group.id to object : GroupValidationRules {
        override fun accepts(event: LogEvent): Boolean =
          versionAllowed(event.group.version) &&
            buildAllowed(event.build) &&
            (event.event.id in events || event.event.id == LogEvent.BASELINE_EVENT_ID) &&
            event.event.data.all { (key, value) -> fields[key]?.any { it(value) } == true }
      }
    }
  }
}
