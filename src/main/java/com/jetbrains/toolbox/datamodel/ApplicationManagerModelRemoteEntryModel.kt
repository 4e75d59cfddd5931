/*
 * Value snapshot built by ApplicationManagerModelRemoteEntry.toJSON and compared structurally for
 * that class's equality.
 */
package com.jetbrains.toolbox.datamodel

data class ApplicationManagerModelRemoteEntryModel(
  val feedItem: ApplicationManagerModelRemoteFeedItem,
  private val isInstalled: Boolean,
  val name: String,
  val versions: List<RemoteFeedItem>,
  val installedBuilds: List<String>,

  // open without toolbox
  private val stable: ToolOpenItem.FeedItem?
)
