/*
 * Handles toolbox URIs whose path starts with /feedjet by downloading the feed named in the url
 * query parameter and parsing it. If the feed holds exactly one item that an install handler
 * supports, the shared UI state switches to a FeedjetItem prompt. installFeedjet or cancel later
 * clear that prompt state. The progress indicator created in handle is closed in the finally
 * block, so it closes on every return or exception after the download session starts.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.DownloadManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import okhttp3.Request
import org.tinylog.kotlin.Logger
import java.net.URI
import kotlin.coroutines.CoroutineContext

class FeedjetManagerImpl(
    private val downloadManager: DownloadManager,
    private val progressManager: ProgressManager,
    private val installHandlers: List<RemoteFeedItemInstallHandler>,
    private val notifications: Notifications,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val uiGlobalState: UIGlobalState,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) :
    FeedjetManager, ProtocolHandler {

    override fun canHandle(uri: URI): Boolean {
        return uri.host == "toolbox" && uri.path.startsWith("/feedjet")
    }

    override suspend fun handle(uri: URI) {
        val queryParams = uri.parseQuery()
        // A URI without a url parameter returns quietly, before any session, progress or
        // notification is created.
        val feedItemUrl = queryParams["url"] as String? ?: return

        Logger.info("Processing feedjet from url $feedItemUrl")

        val downloadSession = downloadManager.createSession()
        val progress =
            progressManager.createProgress(i18n.tr("Updating…"), ActionProgress.ProgressType.INFERIOR, true)

        try {
            val request = Request.Builder().get().url(feedItemUrl).build()
            val call = downloadSession.httpClient.newCall(request)
            val response = call.await()

            if (response.isSuccessful.not()) {
                Logger.warn("Unable to download feed from $feedItemUrl: ${response.message}")
                // A proxy authentication failure is only logged; any other unsuccessful response
                // message is also shown to the user.
                if (response.message != "Failed to authenticate with proxy") {
                    notifications.showErrorMessage(i18n.tr("Cannot download package description: {{errorMessage}}", "errorMessage" to response.message))
                }
                return
            }

            Logger.debug("Downloaded feed $feedItemUrl")
            val feed = try {
                // If the body is null, the safe calls make feed null, which is handled below with
                // a log line and no notification.
                response.body?.byteStream()?.use {
                    applicationFeedJSONLoader.parse(feedItemUrl, it)
                }
            } catch (t: Throwable) {
                Logger.warn("Unable to parse feed from $feedItemUrl ${t.message}")
                notifications.showErrorMessage(i18n.tr("Cannot read package description"))
                return
            }

            if (feed == null) {
                Logger.warn("Response body is null for $feedItemUrl")
                return
            }

            val feedItemsCount = feed.feedItems.size
            Logger.info("Found $feedItemsCount feed items in feedjet $feedItemUrl")
            feed.feedItems.forEach {
                Logger.debug(it.presentableFullNameAndVersionAndBuild)
            }
            Logger.debug("End of feedjet $feedItemUrl")

            // Zero items and two or more items are both treated as a format error.
            if (feedItemsCount != 1) {
                Logger.warn("Expected exactly ONE feed item in feedjet")
                notifications.showErrorMessage(i18n.tr("Wrong feedjet file format, expected exactly one item"))
                return
            }

            val feedItem = feed.feedItems.first()
            // Support is checked here so the prompt only appears for items that installFeedjet can
            // later pass to a handler.
            if (installHandlers.none { it.isSupportedFeedjetItem(feedItem) }) {
                Logger.warn("Cannot update to feed item $feedItem from $feedItemUrl")
                notifications.showErrorMessage(i18n.tr("Cannot install requested item"))
                return
            }

            Logger.info("Asking user permission to install ${feedItem.presentableFullNameAndVersionAndBuild}")
            Logger.debug("Current state ${uiGlobalState.state.value}")
            // Only show the install prompt when no other modal state is active
            uiGlobalState.state.compareAndSet(UIModalState.Normal, UIModalState.FeedjetItem(feedItem))
        } finally {
            progress.close()
        }
    }

    override suspend fun installFeedjet(tool: RemoteFeedItem) {
        Logger.info("Installing from feedjet $tool")
        // Only the first handler that supports the item runs. If none supports it, nothing happens
        // and the prompt state is left unchanged.
        for (installHandler in installHandlers) {
            if (installHandler.isSupportedFeedjetItem(tool)) {
                // The state is cleared before installFeedjetItem is called, so the prompt is gone
                // even if that call throws or runs for a long time.
                resetGlobalState()
                installHandler.installFeedjetItem(tool)
                return
            }
        }
    }

    override fun cancel() {
        resetGlobalState()
    }

    /**
     * Only a FeedjetItem state is turned back to Normal. Any other modal state stays as it is, so
     * cancel cannot close an unrelated modal.
     */
    private fun resetGlobalState() {
        uiGlobalState.state.update { state ->
            if (state is UIModalState.FeedjetItem) UIModalState.Normal else state
        }
    }
}
