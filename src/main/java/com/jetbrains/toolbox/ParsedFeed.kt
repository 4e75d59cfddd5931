/*
 * Pairs a feed's source url, private here, with its parsed content.
 */
package com.jetbrains.toolbox

data class ParsedFeed(
  private val url: String,
  val items: ParsedApplicationFeedJSON
)
