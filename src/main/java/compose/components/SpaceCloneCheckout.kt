/*
 * Starts the chosen tool's application and channel with one checkout link argument. The link
 * carries the remote project's repository URL and names Git4Idea as a required plugin.
 */
package compose.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.project.RemoteProject

internal suspend fun openCheckoutInApplication(
    applicationManager: ApplicationManager,
    item: ToolEntryForCloning,
    project: RemoteProject
) {
    applicationManager.startApplication(
        item.applicationIdAndChannel.applicationId,
        item.applicationIdAndChannel.channelId,
        listOf(
            "jetbrains://idea/checkout/git?checkout.repo=${project.remoteUrl}&idea.required.plugins.id=Git4Idea"
        )
    )
}
