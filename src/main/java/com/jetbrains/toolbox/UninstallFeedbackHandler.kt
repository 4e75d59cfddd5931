/*
 * Runs as an uninstall hook and hands the removed item's uninstall feedback to the injected
 * `openUrl` callback, but only when no other undetected install of the same application type
 * remains on a different channel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.UninstallFeedback
import org.tinylog.kotlin.Logger

class UninstallFeedbackHandler(
    private val locals: LocalApplications,
    private val openUrl: (RemoteFeedItem, UninstallFeedback) -> Unit
) : ApplicationHandler() {

    override val name: String
        get() = "Uninstall Feedback"

    override suspend fun onApplicationUninstalled(
        item: LocalFeedItem,
        progress: ActionProgress?
    ) {
        // Items whose feed entry has no uninstall feedback end the hook here with nothing logged.
        val uninstallFeedback = item.feedItem.uninstall?.feedback ?: return

        // Entries on the same channel never block, even if the removed item is still listed. A
        // non-detected install of the same type on another channel suppresses feedback, while
        // detected ones are ignored.
        if (locals.localItems.value.any { local ->
                local.applicationType == item.applicationType && local.channelId != item.channelId
                        && !local.isDetected
            }) {
            Logger.info("There is other channel with application type ${item.applicationType}")
            return
        }

        Logger.info("Uninstalling the last instance of application type ${item.applicationType} Showing the uninstall feedback")
        openUrl(item.feedItem, uninstallFeedback)
    }
}
