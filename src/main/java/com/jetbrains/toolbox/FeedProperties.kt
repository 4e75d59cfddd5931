/*
 * Wrapper over a string map. Plus merges two instances, with the right operand winning on
 * duplicate keys. Equality and hash follow the map contents.
 */
package com.jetbrains.toolbox

class FeedProperties(private val map: Map<String, String> = emptyMap()) {
  fun get(key: String): String? = map[key]

  operator fun plus(other: FeedProperties): FeedProperties = FeedProperties(map + other.map)

  override fun hashCode(): Int = map.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FeedProperties) return false
    return map == other.map
  }
}
