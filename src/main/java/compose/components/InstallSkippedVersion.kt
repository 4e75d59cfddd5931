package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/**
 * Installs the build the user skipped earlier in its channel; an entry with no skipped update does nothing.
 */
internal suspend fun installSkippedVersion(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    // The update of this channel takes the skipped build when no other update is offered.
    entry.skippedUpdate?.let { applicationManager.updateApplication(entry.feedItem.applicationType, entry.channelId) }
}
