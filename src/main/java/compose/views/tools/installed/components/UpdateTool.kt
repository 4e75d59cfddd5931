/*
 * Starts an update of one tool's channel, choosing the manager call by how the tool was found.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

suspend fun updateTool(onUpdating: () -> Unit, tool: ApplicationManagerModelLocalEntryModel, applicationManager: ApplicationManager) {
    onUpdating()
    // Detected tools go through updateLocalApplication; all others go through updateApplication.
    if (tool.isDetected) {
        applicationManager.updateLocalApplication(tool.feedItem.applicationType, tool.channelId)
    } else {
        applicationManager.updateApplication(tool.feedItem.applicationType, tool.channelId)
    }
}
