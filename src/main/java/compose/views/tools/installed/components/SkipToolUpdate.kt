/*
 * Marks a tool's default update as skipped for its channel.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun skipToolUpdate(onSkipping: () -> Unit, applicationManager: ApplicationManager, tool: ApplicationManagerModelLocalEntryModel) {
    // The callback runs before the skip request, even if that request later fails.
    onSkipping()
    applicationManager.skipDefaultUpdateItem(tool.feedItem.applicationType, tool.channelId)
}
