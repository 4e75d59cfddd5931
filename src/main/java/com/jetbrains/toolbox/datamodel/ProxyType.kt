package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Enum class representing the different types of proxy configurations.
 */
@Serializable
enum class ProxyType {
  /** Proxy is completely disabled. */
  @SerialName("disabled")
  DISABLED,

  /** Use system proxy configuration. */
  @SerialName("system")
  SYSTEM,

  /** Automatically detect the proxy configuration. */
  @SerialName("automatic")
  AUTOMATIC,

  /** Use an HTTP proxy. */
  @SerialName("http")
  HTTP,

  /** Use a SOCKS proxy. */
  @SerialName("socks") SOCKS,
}
