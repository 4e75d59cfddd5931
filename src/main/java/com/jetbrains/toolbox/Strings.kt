package com.jetbrains.toolbox

/**
 * Parts of a text, any of them missing or empty.
 */
class Strings(private vararg val parts: String?) {
  /**
   * The non-empty parts, one per line; null when there is none.
   */
  fun join(): String? = parts.filterNot { it.isNullOrEmpty() }.joinToString("\n").ifEmpty { null }
}
