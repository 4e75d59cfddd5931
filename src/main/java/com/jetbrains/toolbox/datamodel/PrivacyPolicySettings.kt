/*
 * Serializable settings holding one mutable, nullable version, null by default, stored under the
 * eua_accepted_version key.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrivacyPolicySettings(
  @SerialName("eua_accepted_version")
  private var acceptedVersion: String? = null
)
