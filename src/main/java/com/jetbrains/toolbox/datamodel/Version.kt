/*
 * Splits a version string into comparable parts and orders versions part by part, while equality
 * and hashing use only the original string.
 */
package com.jetbrains.toolbox.datamodel

class Version(private val asString: String) : Comparable<Version> {

  val components: List<VersionPart> = parseVersion(asString)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as Version

    if (asString != other.asString) return false

    return true
  }

  override fun hashCode(): Int {
    return asString.hashCode()
  }

  override fun toString() = asString

  private fun parseVersion(v: String): List<VersionPart> {
    return v.split(versionRegex).map { VersionPart.from(it) }
  }

  override fun compareTo(other: Version): Int {
    for ((part1, part2) in components.zip(other.components)) {
      val x = part1 compareTo part2
      if (x != 0) return x
    }
    // When all shared parts match, the version with more parts is greater, e.g. 2021.1.1 over
    // 2021.1 (3 - 2 = 1).
    return components.size - other.components.size
  }

  fun majorVersion(): String {
    // Takes the text before the first dot, e.g. "2021.1" gives "2021".
    return this.asString.split('.').first()
  }

  companion object {
    private val versionRegex = Regex("[()._\\-;:/,\\s+~]")
    val ZERO = Version("0")
  }
}
