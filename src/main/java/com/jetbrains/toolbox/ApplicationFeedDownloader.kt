/*
 * Downloads a set of application feeds, follows their included feeds and merges everything into
 * one ApplicationFeedDownloaderResult. updateFeeds holds a mutex, opens one download session, one
 * progress indicator and one FeedDownloadStatus, and passes all of them down every level of
 * recursion. loadFeeds fans out over the top-level locations. updateFeed obtains an authorization
 * header when the location needs one, loads the feed under a timeout, then recursively emits its
 * includes before the feed itself. Feeds whose properties contain use_jb_cdn also trigger
 * downloads of the secure feeds for qualifying accounts.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StorageManager
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ApplicationFeedDownloader(
    internal val accountManager: AccountManager,
    val settingsManager: SettingsManager,
    val downloadManager: DownloadManager,
    val progressManager: ProgressManager,
    internal val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    internal val storageManager: StorageManager,
) {
    /**
     * Serializes whole updateFeeds runs, so a second caller suspends until the first has built its
     * result and closed its progress.
     */
    private val mutex = Mutex()

    suspend fun updateFeeds(
        feeds: List<FeedLocation>,
        visibleProgress: Boolean = true,
    ): ApplicationFeedDownloaderResult {
        return mutex.withLock {
            // The session is later used as a coroutine context in withContext, so authentication
            // and token calls run inside it.
            val session = downloadManager.createSession()
            val progress = progressManager.createProgress(
                i18n.tr("Updating…"),
                if (visibleProgress) ActionProgress.ProgressType.INDETERMINATE else ActionProgress.ProgressType.HIDDEN
            )
            val status = FeedDownloadStatus()

            try {
                // toList waits for every feed, including nested includes, before any merging
                // starts.
                val parsedFeeds = loadFeeds(progress, session, feeds, status).toList()
                val feedItems = parsedFeeds.flatMap { it.items.feedItems }
                val services = parsedFeeds.flatMap { it.items.services }
                val patches = parsedFeeds.flatMap { it.items.patches }
                // Merging is a left fold with plus, so an empty parsedFeeds list yields an empty
                // FeedProperties and an empty map.
                val properties = parsedFeeds.fold(FeedProperties()) { acc, next ->
                    acc + next.items.properties
                }

                // With Map plus, a later feed overrides an earlier one on a duplicate key. Because
                // flatMapMerge emits in completion order, which feed wins can vary between runs.
                val poUrls = parsedFeeds.fold(emptyMap<String, String>()) { acc, next ->
                    acc + next.items.poUrls
                }

                // This is a non-local return out of the inline withLock lambda. The finally block
                // still runs before the lock is released.
                return ApplicationFeedDownloaderResult(
                    feedItems,
                    services,
                    patches,
                    properties,
                    poUrls
                )
            } finally {
                // This also runs when an exception escapes loading, so the proxy-related error
                // message is shown unless some feed code set successful or suppressError on the
                // shared status.
                if (!status.successful && !status.suppressError) {
                    val error = settingsManager.settings.value.proxy.getThisProxyConnectionError()
                    progress.error(error.toLocalizedString())
                }
                progress.close()
            }
        }
    }

    private fun loadFeeds(
        progress: ActionProgress,
        session: DownloadSession,
        feeds: List<FeedLocation>,
        status: FeedDownloadStatus
    ) = feeds.asFlow().flatMapMerge { location ->
        updateFeed(location, progress, session, status)
    }

    private suspend fun updateFeed(
        feedLocation: FeedLocation,
        progress: ActionProgress,
        session: DownloadSession,
        status: FeedDownloadStatus
    ): Flow<ParsedFeed> {
        // runCatching turns any authentication failure into a null header.
        val authorizationHeader = if (feedLocation.authenticator != null) {
            runCatching {
                withContext(session) { ApplicationFeedDownloaderAuthentication(feedLocation, this@ApplicationFeedDownloader)(this) }
            }.getOrNull()
        } else null

        // A location that needs authentication but yields no header contributes nothing, and the
        // other feeds continue.
        if (feedLocation.authenticator != null && authorizationHeader == null) {
            Logger.info("Updating feed $feedLocation - SKIPPED. Auth is required")
            return flowOf()
        }

        return updateFeed(
            feedLocation,
            authorizationHeader,
            progress,
            session,
            status,
        )
    }

    internal suspend fun updateFeed(
        feedLocation: FeedLocation,
        authorizationHeader: String?,
        progress: ActionProgress,
        session: DownloadSession,
        status: FeedDownloadStatus
    ): Flow<ParsedFeed> = flow {
        // A null from loadFeed, for example after the two-minute timeout, ends this flow without
        // emitting anything.
        val (parsed, processIncluded) = loadFeed(feedLocation, authorizationHeader, progress, session, status) ?: return@flow

        if (processIncluded == ProcessIncludes.YES) {
            emitAll(
                parsed.items.includedFeeds
                    .asFlow()
                    .flatMapMerge(transform = ApplicationFeedDownloaderUpdateFeed(this@ApplicationFeedDownloader, authorizationHeader, progress, session, status)::invoke)
            )

            // Feeds marked for the JetBrains CDN also pull in the secure internal feeds
            if (parsed.items.properties.get("use_jb_cdn") != null) processInternalFeed(session, progress, status)
        }
        // The parent is emitted only after its includes and any secure feeds have been collected.
        emit(parsed)
    }

    private suspend fun FlowCollector<ParsedFeed>.processInternalFeed(
        session: DownloadSession,
        progress: ActionProgress,
        status: FeedDownloadStatus,
    ) {
        val domain = if (settingsManager.settings.value.internal.useStaging) "staging.toolbox.app" else "feed.toolbox.app"
        val secureFeedUrl = FeedLocation(
            "https://secure.${domain}/feeds/v1/secure-feed.feed.xz.signed",
            Authenticator.JBA
        )
        val secureArmFeedUrl = FeedLocation(
            "https://secure.${domain}/feeds/v1/nightly-arm.feed.xz.signed",
            Authenticator.JBA
        )

        // Only accounts with at least one email ending in the checked domain qualify, and only the
        // first of them is used for the token.
        val accounts = accountManager.jba.accounts.value.filter { it.allEmails.any { it.endsWith("@jetbrains.com") } }
        if (accounts.isEmpty()) return

        val auth = withContext(session) {
            runCatching { accountManager.jba.getToken(accounts.first().id) }
        }
        val token = auth.getOrNull()
        if (token == null) {
            auth.exceptionOrNull()?.let { Logger.warn(it) { "Well, cannot get token for jba, will not download secure feed" } }
            // A successful call that returns no token is logged as an external user. A thrown
            // exception is logged as a warning instead.
            if (auth.isSuccess) {
                Logger.info { "No accounts found: user is external" }
            }
            return
        }

        emitAll(updateFeed(secureFeedUrl, token.authorizationHeader, progress, session, status))
        // The second secure feed is downloaded only on ARM-based macOS.
        if (!OS.isMacArm) return

        emitAll(updateFeed(secureArmFeedUrl, token.authorizationHeader, progress, session, status))
    }

    /**
     * Returned by the loading step to say whether the feed's included feeds should be followed.
     */
    enum class ProcessIncludes {
        YES, NO
    }

    private suspend fun loadFeed(
        feedLocation: FeedLocation,
        authorizationHeader: String?,
        progress: ActionProgress,
        session: DownloadSession,
        status: FeedDownloadStatus,
    ): Pair<ParsedFeed, ProcessIncludes>? {
        Logger.info("Updating feed ${feedLocation.url}")
        // The limit is 120000 ms, which is two minutes per feed. Includes are loaded later,
        // outside this timeout.
        return withTimeoutOrNull(120000L) {
            ApplicationFeedDownloaderLoadFeed(feedLocation, session, status, authorizationHeader, this@ApplicationFeedDownloader)(this)
        }
    }
}
