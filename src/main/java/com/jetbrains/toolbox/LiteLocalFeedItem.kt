/*
 * Exposes a tool's remote feed item together with its local application directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import java.io.File

interface LiteLocalFeedItem {
    val feedItem: RemoteFeedItem
    val applicationDir: File
}
