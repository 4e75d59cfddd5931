/*
 * Tells the application manager to skip the default update for one installed entry, keyed by
 * application type and channel id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun skipDefaultUpdate(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.skipDefaultUpdateItem(entry.feedItem.applicationType, entry.channelId)
}
