/*
 * Immutable snapshot of one locally installed tool. It pairs the tool's feed item with its install
 * state, paths, settings, update filter and open items, plus the optional rollback, update,
 * skipped and downgrade feed items.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.ActionProgress

data class ApplicationManagerModelLocalEntryModel(
  val feedItem: ApplicationManagerModelRemoteFeedItem,
  val isInstalled: Boolean,
  val progress: ActionProgress?,
  val displayPath: String,
  val fullPath: String,
  val isDetected: Boolean,
  val settingsModel: ToolSettingsModel,
  val shouldDisambiguate: Boolean,
  val canBeUninstalled: Boolean,
  val promoteUninstall: Boolean,
  val settings: ChannelSettings?,
  val channelId: String,
  val installRollback: RemoteFeedItem?, // null means no rollbacks
  val defaultUpdate: RemoteFeedItem?,
  val skippedUpdate: RemoteFeedItem?,
  val downgrade: RemoteFeedItem?,
  val filter: ToolUpdateFilter,

  val openItems: List<ToolOpenItem>,
  val customItems: Map<String, ToolOpenItem>
) {
  /**
   * Uses the channel settings' custom name only when settings exist and the name is non-empty;
   * otherwise falls back to the feed item's name and version.
   */
  val name
    get() = settings?.customName?.takeIf { it.isNotEmpty() } ?: feedItem.nameAndVersion
}
