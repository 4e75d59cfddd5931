/*
 * Forwards a local update for one entry to the application manager; being private, it can be
 * called only within this file.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

private suspend fun updateLocalApplication(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    applicationManager.updateLocalApplication(entry.feedItem.applicationType, entry.channelId)
}
