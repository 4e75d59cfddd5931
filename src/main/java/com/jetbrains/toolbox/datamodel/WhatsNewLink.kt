package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Serializable link whose url and text fields are both required when decoding.
 */
@Serializable
data class WhatsNewLink(
  val url: String,
  val text: String
)
