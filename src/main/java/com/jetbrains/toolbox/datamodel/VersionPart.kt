/*
 * Turns one version token into a number or a qualifier placeholder and defines their ordering, in
 * which every number ranks above every qualifier.
 */
package com.jetbrains.toolbox.datamodel

sealed class VersionPart : Comparable<VersionPart> {

  companion object {
    // Numeric parts compare as numbers; known qualifiers map to ordered placeholder strings
    fun from(str: String) = str.toIntOrNull()?.let { Num(it) } ?: when {
      // Checks run in order and the first matching prefix wins, so any token starting with A, such
      // as "ALPHA", takes the A branch.
      str.startsWith("SNAP", ignoreCase = true) -> Str("_v00010")
      str.startsWith("EAP", ignoreCase = true) -> Str("_v00025")
      str.startsWith("A", ignoreCase = true) -> Str("_v00030")
      str.startsWith("BET", ignoreCase = true) -> Str("_v00040")
      str.startsWith("PRE", ignoreCase = true) -> Str("_v00045")
      str.startsWith("RC", ignoreCase = true) -> Str("_v00050")
      // REL, FINAL and RTM share one placeholder, so they compare as equal.
      str.startsWith("REL", ignoreCase = true) -> Str("_v00080")
      str.startsWith("FINAL", ignoreCase = true) -> Str("_v00080")
      str.startsWith("RTM", ignoreCase = true) -> Str("_v00080")
      else -> Str("_v00111")
    }
  }

  class Str(private val s: String) : VersionPart() {
    override fun compareTo(other: VersionPart): Int {
      return if (other is Str) s.compareTo(other.s) else -1
    }

    override fun toString() = s
  }

  class Num(private val i: Int) : VersionPart() {
    override fun compareTo(other: VersionPart): Int {
      return if (other is Num) i.compareTo(other.i) else 1
    }

    override fun toString() = i.toString()
  }
}
