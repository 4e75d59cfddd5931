package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.getSession
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.datamodel.jsonx

import java.util.Base64

import kotlin.text.Charsets

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy

/**
 * Provides details of space cloud instances such as the using details e.g. name, logo of organization
 */
object SpaceDetailsProvider {

    /**
     * Provides details of user currently signed in an authorized by authorization token.
     *
     * @param token which is used to provide a details of the user
     * @param baseUrl of the space instance which returns details
     * @return user details of the current authorized in space
     */
    suspend fun provideProfileDetails(token: OAuthSecureToken, baseUrl: String): SpaceProfileDetails {
        // The dollar sign is escaped so "$fields" is sent literally as the query parameter that
        // limits the response to username and name.
        val url = baseUrl + "/api/http/team-directory/profiles/me?\$fields=username,name"
        return requestDetails(token, url, SpaceProfileDetails.serializer())
    }

    /**
     * Provides details of organization currently authorized in with authorization token.
     *
     * @param token which is used to provide a details about organization
     * @param baseUrl of the space cloud instance e.g. "https://example.jetbrains.space"
     * @return organization details
     */
    suspend fun provideOrganizationDetails(token: OAuthSecureToken, baseUrl: String): OrganizationDetails {
        val url = baseUrl + "/api/http/organization?\$fields=logoId,name"
        val details = requestDetails(token, url, SpaceOrganizationDetails.serializer())

        // The logo is only requested when the organization has a logoId; otherwise it stays null.
        return OrganizationDetails(
            details.name,
            details.logoId?.let { logoId ->
                requestOrganizationLogo(token, baseUrl, logoId)
            })
    }

    private suspend fun <D> requestDetails(
        token: OAuthSecureToken,
        url: String,
        deserializer: DeserializationStrategy<D>
    ): D {
        // Only the client lookup runs in the scope; the request itself runs afterwards in the
        // caller's context.
        val session = coroutineScope { coroutineContext.getSession() }
        // Responses are capped at 5 MiB (5 * 1024 * 1024 = 5242880 bytes).
        val (result, data) = session.getAsync(
            url,
            5L * 1024 * 1024,
            null,
            token.authorizationHeader
        )
        // Any unsuccessful download aborts with an IllegalStateException that carries the url and
        // the reason.
        if (!result.isSuccessful) {
            error("Failed to fetch user details by url: $url error: ${result.retrieveMessage()}")
        }

        // The body is decoded as UTF-8 before JSON parsing, so a non-JSON body throws here.
        return jsonx.decodeFromString(deserializer, String(data, Charsets.UTF_8))
    }

    private suspend fun requestOrganizationLogo(
        token: OAuthSecureToken,
        baseUrl: String,
        logoId: String
    ): String {
        val session = coroutineScope { coroutineContext.getSession() }
        val url = baseUrl + "/d/" + logoId
        val (result, data) = session.getAsync(
            url, 5L * 1024 * 1024, null, token.authorizationHeader
        )
        // Only a Downloaded result carries the content type needed below, so every other result is
        // rejected.
        if (result !is DownloadResult.Downloaded) {
            error("Failed to fetch logo by url: $url error: ${result.retrieveMessage()}")
        }

        // in case of problems with authorization of user, the loaded document will use html content type
        if (result.contentType?.contains("text/html") == true) {
            error("Failed to fetch logo by url: $url, possibly is not authorized in space")
        }

        // all the image types expect to be converted to a supported base 64 to be visible in toolbox image composables
        return String(Base64.getEncoder().encode(data), Charsets.UTF_8).let {
            "data:${result.contentType};base64,$it"
        }
    }

    /**
     * Failed and NotConnected expose their error text; any other result falls back to its
     * toString.
     */
    private fun DownloadResult.retrieveMessage(): String = when (this) {
        is DownloadResult.Failed -> error
        is DownloadResult.NotConnected -> error
        else -> toString()
    }
}
