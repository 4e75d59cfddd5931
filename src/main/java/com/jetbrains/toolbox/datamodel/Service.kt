/*
 * Describes a service whose connected instances and info are exposed as state flows, with text
 * search over that info.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.valueMatches
import kotlinx.coroutines.flow.StateFlow

interface Service<I : ServiceInstance> {
  val id: String

  /**
   * List of connected tools
   */
  val serviceInstances: StateFlow<List<I>>

  val requiresLogin: Boolean

  suspend fun connect(config: ServiceConfig)
  suspend fun disconnect(instanceId: String)

  val info: StateFlow<ServiceInfo>

  fun update(serviceInfo: ServiceInfo): Boolean
  val fusId: String
  /**
   * Tests the raw name, then the translated description and product overview HTML, stopping at the
   * first match.
   */
  fun matches(filter: String) = info.value.name.valueMatches(filter) || i18n.tr(info.value.description)
    .valueMatches(filter) || i18n.tr(info.value.productOverview.htmlDescription).valueMatches(filter)
}
