/*
 * Tracks plugin installs, plugin disables and VM-option changes for each application type and
 * build, and reports what changed after a given instant. The add methods stamp each entry with the
 * time provider's current instant. getCurrentNotificationPayload reads the entries newer than the
 * cutoff and returns null when nothing changed. When something did change, it then drops plugin
 * entries at or before that cutoff. VM-option times are only ever overwritten, never pruned.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.datamodel.EnterpriseNotificationPayload
import com.jetbrains.toolbox.datamodel.PluginInfo
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class EnterpriseNotificationManager(private val timeProvider: TimeProvider) {
  private val counter = AtomicLong()
  private val installedPlugins = mutableMapOf<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val disabledPlugins = mutableMapOf<String, ConcurrentHashMap<UniqueTimeKey, PluginInfo>>()
  private val vmOptionsChanged = ConcurrentHashMap<String, Instant>()

  /**
   * The order comes from the shared counter, so two plugin entries recorded at the same instant
   * still get distinct keys and neither overwrites the other.
   */
  private data class UniqueTimeKey(val time: Instant, val order: Long)

  fun addInstalledPluginInfo(item: LocalFeedItem, info: PluginInfo) {
    addInfo(item, info, "new-plugins")
  }

  fun addDisabledPluginInfo(item: LocalFeedItem, info: PluginInfo) {
    addInfo(item, info, "disabled-plugins")
  }

  fun addVmOptionsChanged(item: LocalFeedItem) {
    vmOptionsChanged[key(item)] = timeProvider.instantNow()
  }

  private fun addInfo(item: LocalFeedItem, info: PluginInfo, type: String) {
    val key = key(item)
    val toolInfo = when (type) {
      "new-plugins" -> installedPlugins
      "disabled-plugins" -> disabledPlugins
      else -> return
    }.getOrPut(key) { ConcurrentHashMap() }
    toolInfo[UniqueTimeKey(timeProvider.instantNow(), counter.incrementAndGet())] = info
  }

  fun getCurrentNotificationPayload(after: Instant, item: LocalFeedItem): EnterpriseNotificationPayload? {
    val key = key(item)
    val installedPluginsInfo = installedPlugins[key].filterIsAfter(after)
    val disabledPluginsInfo = disabledPlugins[key].filterIsAfter(after)
    // Only the latest VM-options change is kept, so this is true only if that change is strictly
    // after the cutoff.
    val vmOptionsHaveChanged = vmOptionsChanged[key]?.isAfter(after) ?: false
    if (installedPluginsInfo.isEmpty() && disabledPluginsInfo.isEmpty() && !vmOptionsHaveChanged) return null

    // Pruning uses <=, which matches filterIsAfter's strict isAfter. An entry exactly at the
    // cutoff was never reported and is still removed.
    installedPlugins[key]?.removeBefore(after)
    disabledPlugins[key]?.removeBefore(after)

    return EnterpriseNotificationPayload(
      installedPluginsInfo,
      disabledPluginsInfo,
      vmOptionsHaveChanged
    )
  }

  private fun Map<UniqueTimeKey, PluginInfo>?.filterIsAfter(after: Instant): List<PluginInfo> {
    return this?.filterKeys { it.time.isAfter(after) }?.values?.toList() ?: emptyList()
  }

  private fun key(item: LocalFeedItem) = "${item.applicationType}${item.build}"

  private fun MutableMap<UniqueTimeKey, *>.removeBefore(before: Instant) {
    // Filtering into a separate map first means removal never modifies the map while it is being
    // iterated.
    filter { it.key.time <= before }.forEach { this.remove(it.key) }
  }
}
