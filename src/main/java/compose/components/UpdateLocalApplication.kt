/*
 * Forwards a local update request for one installed entry to the application manager, keyed by
 * application type and channel id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun updateLocalApplication(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.updateLocalApplication(entry.feedItem.applicationType, entry.channelId)
}
