package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

/**
 * Runs the ReSharper entry itself, which is its setup wizard (the installer), for this channel.
 */
internal suspend fun configureResharper(
    applicationManager: ApplicationManager,
    entry: ApplicationManagerModelLocalEntryModel,
) {
    // Uses the entry's own type and channel, so the build in that channel is what runs.
    applicationManager.activateApplication(entry.feedItem.applicationType, entry.channelId, null)
}
