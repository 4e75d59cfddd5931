/*
 * Narrows a downloaded application feed to the tool builds that the Enterprise server allows.
 * filter returns the feed unchanged when no solid config exists. Otherwise, getFilter fetches the
 * allow-list from the server's tools endpoint using an Enterprise token, and the feed keeps only
 * items whose type and build appear in it. A missing token, a failed download or an unparsable
 * response yields an empty filter, and the feed then keeps no items.
 */
package com.jetbrains.toolbox.enterprise.filter

import com.jetbrains.toolbox.ApplicationFeedDownloaderResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.download.getTokenOrThrow
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.FeedFilter
import com.jetbrains.toolbox.enterprise.addEnterpriseSettingsRequest
import com.jetbrains.toolbox.manager.DownloadManager

import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.tinylog.kotlin.Logger

class FeedFilterManagerImpl(
    private val downloadManager: DownloadManager,
    private val accountManager: AccountManager,
    private val enterpriseManager: EnterpriseConfigManager,
) : FeedFilterManager {

    /**
     * Bytes in one mebibyte (1,048,576), used to size the download cap.
     */
    private val megabyte = 1024 * 1024

    override suspend fun filter(
        updateFeeds: ApplicationFeedDownloaderResult,
    ): ApplicationFeedDownloaderResult {
        // leave remote feed items untouched, if no Enterprise server is configured
        enterpriseManager.solidConfig.value ?: return updateFeeds

        // Maps each application type to its allowed builds; for example, filter entries (A, b1)
        // and (A, b2) give A -> {b1, b2}.
        val allowedVersions = mutableMapOf<String, MutableSet<String>>()

        // process given (large) collection of feed items against an expected smaller collection of filters
        getFilter().tools.forEach { filteredTool ->
            allowedVersions[filteredTool.appType]?.add(filteredTool.build)
                ?: run { allowedVersions[filteredTool.appType] = mutableSetOf(filteredTool.build) }
        }

        // only return remote items that align with filter
        val applicableItems = updateFeeds.feedItems.filter {
            // An item survives only when its type is present and its build is in that type's set,
            // so types absent from the filter lose all their items.
            allowedVersions[it.applicationType]?.contains(it.build) ?: false
        }

        // copy keeps the result's other fields and replaces only the item list.
        return updateFeeds.copy(feedItems = applicableItems)
    }

    private suspend fun getFilter(): FeedFilter {
        val emptyFilter = FeedFilter(emptyList())

        // A null server URL returns the empty filter before any session or token work.
        val tbeServerUrl = enterpriseManager.solidConfig.value?.tbeServerUrl
            ?: return emptyFilter

        val downloadSession = downloadManager.createSession()
        val downloadToken = try {
            // The token lookup runs in the download session's context, and any error it throws is
            // logged and turned into the empty filter.
            withContext(downloadSession) { Authenticator.enterprise.getTokenOrThrow(accountManager) }
        } catch (t: Throwable) {
            Logger.info(t, "Failed to download TBE filters: no Enterprise token is available. ${t.message}")
            return emptyFilter // no filter is okay
        }

        val tbeFiltersUrl = addToolboxMachineParameters("$tbeServerUrl/api/tools")

        // The response is capped at 5 × 1,048,576 = 5,242,880 bytes and sent with the token's
        // authorization header.
        val (downloadResult, filterResponse) =
            downloadSession.getAsync(tbeFiltersUrl, 5L * megabyte, null, downloadToken.authorizationHeader)

        if (!downloadResult.isSuccessful) {
            Logger.debug("Could not download filter from $tbeFiltersUrl, reason: $downloadResult")
            return emptyFilter
        }

        // The body is decoded as text and parsed with the shared jsonx format; a parse error gives
        // the empty filter.
        val filters = try {
            jsonx.decodeFromString<FeedFilter>(filterResponse.decodeToString())
        } catch (t: Throwable) {
            Logger.warn(t, "Failed to parse TBE filter response: ${t.message}")
            return emptyFilter // no filter is okay
        }

        Logger.info("TBE Filter received: includes ${filters.tools.size} tools")
        Logger.debug("TBE Filter received contents: $filters")
        return filters
    }

    /**
     * toHttpUrl throws on a malformed server URL; otherwise the builder extension adds its
     * parameters before the URL is rebuilt as a string.
     */
    private fun addToolboxMachineParameters(url: String): String =
        url.toHttpUrl().newBuilder().addEnterpriseSettingsRequest().build().toString()
}
