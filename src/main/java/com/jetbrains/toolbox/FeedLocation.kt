/*
 * Feed URL with an optional authenticator and a skip-on-unauthorized flag.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator

data class FeedLocation(
  val url: String,
  val authenticator: Authenticator? = null,
  val shouldSkipUpdateWhenUnauthorized: Boolean = false)
