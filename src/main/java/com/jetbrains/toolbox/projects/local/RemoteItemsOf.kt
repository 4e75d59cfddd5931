/*
 * Private function object, visible only within this file, that maps a remote model entry to its
 * list of remote feed items.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem

private object RemoteItemsOf : (ApplicationManagerModelRemoteEntry) -> List<RemoteFeedItem> {
    override fun invoke(entry: ApplicationManagerModelRemoteEntry) = entry.remoteItems
}
