package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable pair of optional HTML (key full_html) and link, both null when absent.
 */
@Serializable
data class WhatsNew(
  @SerialName("full_html") val fullHtml: String? = null,
  val link: WhatsNewLink? = null
)
