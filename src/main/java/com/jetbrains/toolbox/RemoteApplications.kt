/*
 * Holds the current remote application feed as an observable state flow. It is seeded from bundled
 * JSON resources, then replaced by each downloaded and filtered feed from updateRemoteFeed. A
 * semaphore created with its only permit already taken makes awaitFirstFeedUpdate suspend callers
 * until an update releases it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.filter.FeedFilterManager
import com.jetbrains.toolbox.feed.FeedLocationProvider
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class RemoteApplications(
    private val feedFilter: FeedFilterManager,
    private val feedLocationProvider: FeedLocationProvider,
    private val applicationFeedJSONLoader: ApplicationFeedJSONLoader,
    private val applicationFeedDownloader: ApplicationFeedDownloader,
) : RemoteApplicationsAccess {

    /**
     * Starts as an empty feed, so observers of remoteFeed have a value before any load.
     */
    private val myRemoteFeed: MutableStateFlow<RemoteFeed> = MutableStateFlow(
        RemoteFeed(emptyList(), emptyList(), emptyList(), emptyMap())
    )
    override val remoteFeed = myRemoteFeed.asStateFlow()

    /**
     * One permit, already acquired at creation, so withPermit suspends until updateRemoteFeed
     * releases it.
     */
    private val myFirstFeedLoadLock = Semaphore(1, 1)

    /**
     * Load the application feeds from the built in resources.
     */
    fun preloadFeedFromResources() {
        Logger.debug("Preloading Release, Android Studio and Third-party feeds from resources")
        try {
            // Paths whose resource is missing give null and are dropped by mapNotNull, and use
            // closes each stream after parsing.
            val feedData = feedLocationProvider.feedsFromResources().mapNotNull { jsonPath ->
                javaClass.getResourceAsStream(jsonPath)?.use {
                    applicationFeedJSONLoader.parse(jsonPath, it)
                }
            }

            // Built-in feeds carry no patches, and poUrls come from the first parsed feed that has
            // them, or an empty map.
            myRemoteFeed.value = RemoteFeed(
                feedData.flatMap(ParsedApplicationFeedJSON::feedItems),
                emptyList(),
                feedData.flatMap(ParsedApplicationFeedJSON::services),
                feedData.firstNotNullOfOrNull(ParsedApplicationFeedJSON::poUrls) ?: emptyMap(),
            )
        } catch (t: Throwable) {
            // On any failure, the previous feed value, initially empty, is left in place.
            Logger.error(t, "Unable to load built-in feed")
        }

    }

    /**
     * Start fetching the tools found on the remote feeds.
     * After the first successful update the first-load lock is released.
     */
    override suspend fun updateRemoteFeed() {
        Logger.debug("Started fetching applications feeds: remote")
        // fetch from internet
        val rawData = applicationFeedDownloader.updateFeeds(feedLocationProvider.feeds())
        val filteredItems = feedFilter.filter(rawData)
        val items = filteredItems.feedItems
        val services = filteredItems.services
        val patches = filteredItems.patchItems

        when {
            items.isEmpty() && patches.isEmpty() && services.isEmpty() -> {
                Logger.warn("Feed update return en empty result, not updating current feed items")
                // Indicate to the caller that the load failed
                errorResult("Failed to download feed")
            }
        }

        Logger.warn("Feed update finished, found: ${items.size} items, ${patches.size} patches")
        myRemoteFeed.value = RemoteFeed(items, patches, services, rawData.poUrls)
        // The permit is only taken until the first release, so later updates find it free and skip
        // this.
        if (myFirstFeedLoadLock.availablePermits == 0) {
            try {
                // A waiter in awaitFirstFeedUpdate also holds the permit briefly, so a release
                // here can exceed acquisitions and throw IllegalStateException, which is ignored.
                myFirstFeedLoadLock.release()
            } catch (ignore: IllegalStateException) {
            }
        }
    }


    suspend fun awaitFirstFeedUpdate() {
        // Acquires and at once releases the permit, so it waits for the first release and then
        // passes straight through for every later caller.
        myFirstFeedLoadLock.withPermit {
        }
    }

}
