/*
 * Extracts the host from a git remote URL: URLs with a scheme are parsed as URIs, and scp-like
 * ones fall back to a regex.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.util.regex.Pattern

class HostResolver() {
  private val hostPattern = "([a-z0-9]+[\\.]?)+\\.[a-z]+"
  private val userNamePattern = "([a-z0-9]+@)?"

  fun getGitHost(url: String): String? {
    if(url.substringBefore(".").contains("//")) {
      return url.toURI()?.host
    } else {
      return tryToGetFromScp(url)
    }
  }

  private fun tryToGetFromScp(url: String): String? {
    val scpPattern = userNamePattern + hostPattern + ":"
    val pattern = Pattern.compile(scpPattern, Pattern.CASE_INSENSITIVE)
    val matcher = pattern.matcher(url)

    return if (matcher.find()) {
      val match = matcher.group()
      match.substringAfter("@").substringBefore(":")
    } else {
      Logger.warn("Url is not scp-like: $url")
      null
    }
  }
}
