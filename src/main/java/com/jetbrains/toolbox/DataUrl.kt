package com.jetbrains.toolbox

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64

/**
 * This class holds the parsed version of a data URL.
 */
data class DataUrl(
  @Suppress("MemberVisibilityCanBePrivate") val mediaType: String,
  private val isBase64: Boolean,
  private val data: String
) {

  companion object {
    // data URL with mediatype, optional base64, and mandatory payload
    private val dataUrlRegex = "data:([^;,]+)((?:;base64)?),(.*)".toPattern()

    /**
     * Tries to parse a data: URL.
     *
     * @param s the string to parse
     * @return the [DataUrl] on success, `null` on error
     */
    fun fromString(s: String): DataUrl? {
      val matcher = dataUrlRegex.matcher(s).takeIf { it.matches() } ?: return null

      val mediaType = matcher.group(1)
      val base64Placeholder = matcher.group(2)
      val data = matcher.group(3)

      return DataUrl(mediaType, base64Placeholder.isNotEmpty(), data)
    }
  }

  /**
   * Returns the raw bytes (non-base64-encoded) of the payload data.
   */
  fun rawData(): ByteArray {
    return if (isBase64) {
      try {
        // The URL-safe alphabet is tried first; a payload with '+' or '/' fails it and falls back
        // to the standard decoder, which may still throw.
        Base64.getUrlDecoder().decode(data)
      } catch (_: IllegalArgumentException) {
        // url decoder throws when data contains illegal characters, so use the non-url decoder as a fallback.
        Base64.getDecoder().decode(data)
      }
    } else {
      // Non-base64 payloads are percent-decoded as UTF-8, e.g. "a%20b" gives the bytes of "a b".
      URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8)
    }
  }

}
