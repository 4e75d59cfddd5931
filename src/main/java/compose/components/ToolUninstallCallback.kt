/*
 * Wraps an entry in a no-argument callback that hands its name, application type and channel id to
 * the uninstall handler.
 */
package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

fun toolUninstallCallback(
    onUninstalling: (ToolUninstallInfo) -> Unit,
    entry: ApplicationManagerModelLocalEntryModel,
): () -> Unit = {
    // The remaining constructor parameters keep their defaults
    onUninstalling(
        ToolUninstallInfo(
            entry.feedItem.name,
            entry.feedItem.applicationType,
            entry.channelId,
        )
    )
}
