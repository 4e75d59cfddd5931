/*
 * Forwards a downgrade request for one installed entry to the application manager, keyed by its
 * application type and channel id.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal suspend fun downgradeApplication(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.downgradeApplication(entry.feedItem.applicationType, entry.channelId)
}
