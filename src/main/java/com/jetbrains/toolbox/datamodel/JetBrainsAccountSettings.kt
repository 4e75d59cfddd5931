/*
 * Serializable holder for the active account setting, which may be omitted when decoding.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class JetBrainsAccountSettings(
  val active: String = ""
)
