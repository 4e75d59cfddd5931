/*
 * Forwards an update request for one installed entry to the application manager, keyed by
 * application type and channel id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun updateApplication(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.updateApplication(entry.feedItem.applicationType, entry.channelId)
}
