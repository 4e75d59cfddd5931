/*
 * Describes one connected instance of a service, searchable by name.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.valueMatches
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * A connected instance of a service.
 */
interface ServiceInstance {
  val id: String
  val name: String
  val instanceUrl: String
  /**
   * Parsed again on every read; throws if instanceUrl isn't a valid HTTP or HTTPS URL.
   */
  val domain: String get() = instanceUrl.toHttpUrl().host
  val parent: Service<out ServiceInstance>
  fun matches(filter: String) = name.valueMatches(filter)
}
