/*
 * Serializable model where build and version must always be given, payload may be left null, and
 * heartbeatMillis falls back to 10000 when not set.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class IntelliJApiNotification(
  @Deprecated("This field is moved to payload for newer ide versions, from 223")
  private val build: String,
  @Deprecated("This field is moved to payload for newer ide versions, from 223")
  private val version: String,
  private val payload: NotificationPayload? = null,
  val heartbeatMillis: Long = 10000L
)
