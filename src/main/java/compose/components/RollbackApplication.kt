/*
 * Forwards a rollback request for one installed entry to the application manager, keyed by its
 * application type and channel id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun rollbackApplication(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.rollbackApplication(entry.feedItem.applicationType, entry.channelId)
}
