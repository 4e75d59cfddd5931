package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/**
 * Installs the build the user skipped earlier; an entry with no skipped update does nothing.
 */
internal suspend fun installSkippedVersion(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    entry.skippedUpdate?.let { applicationManager.installRemoteFeedItem(it) }
}
