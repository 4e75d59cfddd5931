/*
 * Compares version-control remote URLs for similarity, and gives a serializable pair of URL text
 * and optional provider value equality. isSimilar parses both strings with UrlParser and requires
 * equal host and port. It then pads both paths with a trailing slash and compares paths and
 * protocols, with looser rules when the host is github.com. Equality and hashing use both fields,
 * but isSimilar ignores repoProvider.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * VCS Info is a wrapper for the URL/URI of a version control repository.
 *
 * It keeps a text representation of the URL instead of a real URL.
 *
 */
@Serializable
class VcsInfo(
    /**
     * The URL/URI to this VCS
     */
    val remoteUrl: String,
    val repoProvider: RepoProvider? = null
)
{

    /**
     * Check if the VCS' URL is similar with current.
     * For GitHub URLs a trailing ".git" is ignored and the protocols
     * http, https, ssh and none are treated as interchangeable.
     */
    fun isSimilar(other: VcsInfo): Boolean
    {

        val thisUrl = UrlParser(remoteUrl)
        val otherUrl = UrlParser(other.remoteUrl)

        // If neither URL matches the parser's pattern, host, port and path are null on both sides
        // and protocol is empty, so the two compare as similar.
        if (thisUrl.host == otherUrl.host &&
            thisUrl.port == otherUrl.port)
        {

            // Padding makes group1/repo1 and group1/repo1/ equal, and a missing path becomes "/".
            var thisPath = thisUrl.path ?: ""
            if (!thisPath.endsWith("/")) thisPath += "/"
            var otherPath = otherUrl.path ?: ""
            if (!otherPath.endsWith("/")) otherPath += "/"

            when (thisUrl.host)
            {
                "github.com" ->
                {
                    // group1/repo1.git/  == group1/repo1/
                    if (thisPath.endsWith(".git/")) thisPath = thisPath.substring(0, thisPath.length - 5) + "/"
                    if (otherPath.endsWith(".git/"))  otherPath = otherPath.substring(0, otherPath.length - 5) + "/"
                    if ((thisPath ) == (otherPath ))
                    {
                        // A matching protocol always passes; otherwise both must be among http,
                        // https, ssh or none, so ssh and https match but git against https does
                        // not.
                        return when (thisUrl.protocol)
                        {
                            otherUrl.protocol -> true
                            in setOf("http", "https", "ssh", "") ->
                                otherUrl.protocol in setOf("http", "https", "ssh", "")
                            else -> false
                        }
                    }
                    else
                    {
                        return false
                    }
                }
                else ->
                {
                    return if ((thisPath ) == (otherPath ))
                    {
                        // Here ssh is not interchangeable: only a missing protocol pairs with http
                        // or https, and http never pairs with https.
                        when (thisUrl.protocol)
                        {
                            otherUrl.protocol -> true
                            "" -> otherUrl.protocol in setOf("http", "https")
                            in setOf("http", "https") ->
                            {
                                otherUrl.protocol == ""
                            }
                            else -> false
                        }
                    }
                    else
                    {
                        false
                    }
                }
            }
        }

        return false
    }

    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VcsInfo

        if (remoteUrl != other.remoteUrl) return false
        if (repoProvider != other.repoProvider) return false

        return true
    }

    override fun hashCode(): Int
    {
        // Combines the same two fields that equals compares, so equal objects hash alike.
        var result = remoteUrl.hashCode()
        result = 31 * result + (repoProvider?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String
    {
        return "VcsInfo(remoteUrl=$remoteUrl, repoProvider=$repoProvider)"
    }


    companion object
    {
        // Empty URL standing for "no repository"; it equals any VcsInfo("") without a provider.
        val NO_VCS = VcsInfo("")
    }
}
