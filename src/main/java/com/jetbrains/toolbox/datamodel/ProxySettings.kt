package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.datamodel.ProxyType.AUTOMATIC
import com.jetbrains.toolbox.datamodel.ProxyType.DISABLED
import com.jetbrains.toolbox.datamodel.ProxyType.HTTP
import com.jetbrains.toolbox.datamodel.ProxyType.SOCKS
import com.jetbrains.toolbox.datamodel.ProxyType.SYSTEM
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The [ProxySettings] class represents the configuration for proxy settings.
 *
 * @property type The type of the proxy.
 * @property enabled Indicates whether the proxy is enabled.
 * @property configurationUrl The URL to the configuration file.
 * @property host The host address of the proxy server.
 * @property port The port number of the proxy server.
 * @property auth The authentication settings for the proxy.
 */
@Serializable
data class ProxySettings(
  val type: ProxyType = DISABLED,
  var enabled: Boolean = type != DISABLED,
  @SerialName("config_url") val configurationUrl: String = "",
  val host: String = "",
  val port: Int = 0,
  val auth: ProxyAuthSettings = ProxyAuthSettings(),
) {

  /**
   * Returns the connection error message for this proxy configuration.
   *
   * When the proxy is disabled, [disabledError] is returned; otherwise the
   * message points at the proxy settings or at the configured proxy address.
   */
  fun getThisProxyConnectionError(
    disabledError: LocalizableString =
      i18n.trl("Cannot connect to server. Information may be outdated."),
  ): LocalizableString {
    // Only an enabled proxy is mentioned in the error
    return if (enabled) {

      // The message depends on the proxy type
      when (type) {
        // Reachable when enabled was set true on a DISABLED type, since enabled is a var and only
        // defaults from type.
        DISABLED -> {
          disabledError
        }
        // SYSTEM and AUTOMATIC ignore host and port, as the address comes from outside these
        // settings.
        SYSTEM,
        AUTOMATIC -> {
          // No proxy address is known for these types
          i18n.trl("Cannot connect to server. Information may be outdated. Check proxy settings.")
        }
        HTTP,
        SOCKS -> {
          // A blank host has no address worth showing, so this falls back to the generic message
          // even for HTTP or SOCKS.
          if (host.isBlank()) {
            i18n.trl("Cannot connect to server. Information may be outdated. Check proxy settings.")
          } else {
            // Port is shown as stored, so an unset port yields an address like "proxy.local:0".
            i18n.trl(
              "Cannot connect to server. Information may be outdated. Check proxy at {{proxyAddress}}",
              "proxyAddress" to "${host}:${port}",
            )
          }
        }
      }
    } else {
      // A disabled proxy hides every type-specific message, even when host and port are filled in.
      disabledError
    }
  }
}
