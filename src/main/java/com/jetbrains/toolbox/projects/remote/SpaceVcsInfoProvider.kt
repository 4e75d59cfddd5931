/*
 * Turns a set of VCS records into VcsInfo entries with a Space provider. provideInfosIfExist first
 * matches remote URLs against a caller-supplied URL-to-domain map. Only when nothing matches does
 * it resolve each URL's git host through hostResolver and check it against the Space service's
 * connected instances. URLs that neither step can place are dropped from the result.
 */
package com.jetbrains.toolbox.projects.remote

import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.datamodel.RepoProvider
import com.jetbrains.toolbox.datamodel.RepoType
import com.jetbrains.toolbox.datamodel.SpaceService
import com.jetbrains.toolbox.datamodel.VcsInfo

class SpaceVcsInfoProvider(private val spaceService: SpaceService, private val hostResolver: HostResolver) {

    fun provideInfosIfExist(spaceDomainsByUrls: Map<String, String>, vcsInfos: Set<VcsInfo>): List<VcsInfo> {
        val remoteUrls = vcsInfos.map { it.remoteUrl }
        val urlsInSpace = remoteUrls.filter { spaceDomainsByUrls.containsKey(it) }
        val infoToUpdate = urlsInSpace.mapNotNull { url -> spaceDomainsByUrls[url]?.let { domain -> VcsInfo(url, RepoProvider(RepoType.Space, domain)) } }

        // Map matches take priority, so the host-based lookup runs only when no URL was found in
        // the map.
        if (infoToUpdate.isNotEmpty()) {
            return infoToUpdate
        }
        return remoteUrls.mapNotNull { remoteUrl -> getOrRetrieve(remoteUrl) }
    }

    private fun getOrRetrieve(cloneUrl: String): VcsInfo? {
        val domain = getDomain(cloneUrl) ?: return null
        return VcsInfo(cloneUrl, RepoProvider(RepoType.Space, domain))
    }

    // Derives the Space domain name from the remote git url: the organization from the path for
    // git.jetbrains.space, otherwise the host without "git." if it is a connected Space instance
    private fun getDomain(cloneUrl: String): String? {
        val gitHost = hostResolver.getGitHost(cloneUrl) ?: return null
        if (gitHost == "git.jetbrains.space") {
            val organization = cloneUrl.substringAfter(gitHost).split("/").first { it.isNotEmpty() }
            return "$organization.jetbrains.space"
        }

        // "git.example.com" becomes "example.com"; a host without "git." is kept whole, because
        // substringAfter returns the input when the delimiter is missing.
        val domain = gitHost.substringAfter("git.")
        val connectedDomains = spaceService.serviceInstances.value.map { it.domain }
        if (connectedDomains.contains(domain)) {
            return domain
        }
        return null
    }
}
