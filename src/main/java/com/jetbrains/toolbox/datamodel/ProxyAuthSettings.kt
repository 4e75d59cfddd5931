/*
 * Serializable proxy login data; a missing username decodes as empty text.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class ProxyAuthSettings(
  val username: String = ""
)
