// Stand-in for the maker's statistics validator (com.intellij.internal.statistic.eventLog), which is not to be
// used: a product build number such as "2.6.1.12345", compared part by part as numbers.
package com.intellij.internal.statistic.eventLog

class EventLogBuild(private val parts: List<Int>) : Comparable<EventLogBuild> {
  override fun compareTo(other: EventLogBuild): Int {
    for (i in 0 until maxOf(parts.size, other.parts.size)) {
      val c = parts.getOrElse(i) { 0 }.compareTo(other.parts.getOrElse(i) { 0 })
      if (c != 0) return c
    }
    return 0
  }

  override fun equals(other: Any?) = other is EventLogBuild && compareTo(other) == 0

  override fun hashCode() = parts.dropLastWhile { it == 0 }.hashCode()

  override fun toString() = parts.joinToString(".")

  companion object {
    /**
     * The leading numeric parts of [build] ("2.6.1-SNAPSHOT" gives 2.6.1), or null when it does not start
     * with a number.
     */
    fun fromString(build: String?): EventLogBuild? {
      val parts = mutableListOf<Int>()
      for (part in build.orEmpty().trim().split('.')) {
        val digits = part.takeWhile { it.isDigit() }
        parts += digits.toIntOrNull() ?: break
        if (digits.length < part.length) break
      }
      return if (parts.isEmpty()) null else EventLogBuild(parts)
    }
  }
}
