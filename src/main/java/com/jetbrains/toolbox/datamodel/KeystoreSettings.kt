/*
 * Serializable keystore location and password; both are required when decoding, having no
 * defaults.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class KeystoreSettings(
  val location: String,
  val password: String
)
