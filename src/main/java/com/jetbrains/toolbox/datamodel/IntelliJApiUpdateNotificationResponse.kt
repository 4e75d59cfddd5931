/*
 * Serializable reply that defaults to status "declined" and pid 0 when those fields are not given.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiUpdateNotificationResponse(
  val status: String = "declined",
  val pid: Long = 0L
)
