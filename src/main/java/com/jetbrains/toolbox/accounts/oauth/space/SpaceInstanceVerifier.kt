package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.InvalidUrlException
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.manager.DownloadManager

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

import org.tinylog.kotlin.Logger

/**
 * Verifies the space instances according to a verification rules.
 */
internal class SpaceInstanceVerifier(private val downloadManager: DownloadManager) {

    /**
     * Verifies the domain url of space cloud instance and return modified domain e.g. appends schema.
     *
     * @param rawDomainUrl the original domain url provided
     *
     * @return final domain url of space cloud instance
     * @throws InvalidUrlException if the url does not follow the expectations
     **/
    suspend fun verify(rawDomainUrl: String): String {
        val domainUrl = rawDomainUrl.trim().let {
            if (it.startsWith("http://") || it.startsWith("https://")) {
                it
            } else {
                "https://$it"
            }
        }

        return try {
            // toHttpUrl throws IllegalArgumentException on malformed input, which the generic
            // catch turns into "Invalid URL".
            retrieveDomain(domainUrl.toHttpUrl()).also {
                verifySpaceUrl(it)
            }
        } catch (e: InvalidUrlException) {
            Logger.warn("Invalid Space URL '$domainUrl': ${e.message}")
            throw e
        } catch (t: Throwable) {
            Logger.warn("Something went wrong while checking Space URL '$domainUrl': ${t.message}")
            throw InvalidUrlException(i18n.tr("Invalid URL"))
        }
    }

    /**
     * Verify the space cloud instance for valid url.
     */
    private suspend fun verifySpaceUrl(url: String) {
        val dlSession = downloadManager.createSession()
        val endpoint = "${url}/healthcheck"

        // Only the download result is used; the body is capped at 1024 bytes.
        val (result) = dlSession.getAsync(endpoint, 1024)
        // Any result other than NotConnected or Failed counts as a valid instance.
        when (result) {
            is DownloadResult.NotConnected -> {
                throw InvalidUrlException(i18n.tr("Server is unavailable"))
            }
            is DownloadResult.Failed -> {
                throw InvalidUrlException(i18n.tr("This is not a valid Space instance"))
            }
            else -> {}
        }
    }

    private fun retrieveDomain(httpUrl: HttpUrl): String {
        val scheme = httpUrl.scheme

        // the port is kept for every scheme other than https
        return "${scheme}://${httpUrl.host}".let {
            if (scheme == "https") {
                it
            } else {
                it + ":${httpUrl.port}"
            }
        }
    }
}
