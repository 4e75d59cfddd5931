/*
 * Builds the list of local projects to show, from raw entries and the current settings.
 * mergeAndFilter runs a fixed chain over immutable copies of each LocalProject: entries sharing a
 * path are merged, stale hide marks are cleared and still-hidden projects dropped, then favorites,
 * default open items, dominating activation items and a git origin url are applied. The git lookup
 * result is cached per config path in a concurrent map held by the object.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.datamodel.project.LocalProject
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.update
import kotlinx.datetime.toJavaInstant
import org.tinylog.kotlin.Logger

internal object LocalProjectsHelper {
    /**
     * Keyed by absolute git config path, and it stores NO_VCS results too, so each path is read at
     * most once while the key stays in the map.
     */
    private val vcsInfoCache = ConcurrentHashMap<String, VcsInfo>()
    /**
     * On Windows, paths that differ only in case, such as "C:\Proj" and "c:\proj", fall into one
     * group.
     */
    private val LocalProject.fullPathKey: String
        get() = if (OS.isWindows) this.path.lowercase(Locale.ROOT) else this.path

    fun List<LocalProject>.mergeAndFilter(
        settingsManager: SettingsManager,
        localItems: List<ApplicationManagerModelLocalEntry>
    ): List<LocalProject> {
        val settings = settingsManager.settings.value
        val favorites = settings.favoriteProjects
        val hidden = settings.hiddenProjects
        // The same hidden snapshot feeds updateHidden and removeHidden, so unhiding in settings
        // does not change which projects this call filters out.
        return mergeProjects()
            .updateHidden(hidden, settingsManager)
            .removeHidden(hidden)
            .setupFavorites(favorites)
            .setDefaultOpenItems(settingsManager.settings.value)
            .addDominates(localItems)
            .addExistingGitVcs()
    }

    fun List<LocalProject>.mergeProjects(): List<LocalProject> {
        return this
            .groupBy { it.fullPathKey }
            .mapValues { it.value.toMutableList() }
            .map {
                // Relies on LocalProject's natural ordering; groupBy never yields an empty group,
                // so max() has an element.
                val mostRecentProject = it.value.max()
                val allOpenItems = openItems(it.value)
                // The first installed item in the sorted set wins; the most recent entry's own
                // default is used only when none is installed.
                val defaultOpenItem = allOpenItems.firstOrNull { it.installed }?.let {
                    ApplicationIdAndChannel(it.applicationType, it.channelId)
                } ?: mostRecentProject.defaultOpenItem
                mostRecentProject.copy(defaultOpenItem = defaultOpenItem, openItems = allOpenItems)
            }
    }

    /**
     * For each key, keeps the item with the newest projectLastModified and sorts descending. If
     * any item is installed, all uninstalled ones are removed; otherwise only the first in sort
     * order survives. The mutable set keeps that order.
     */
    private fun openItems(groupedProjects: List<LocalProject>): Set<OpenItem> {
        return groupedProjects
            .flatMap { it.openItems }
            .groupBy { it.key }
            .mapNotNull { (_, items) -> items.maxByOrNull { it.projectLastModified } }
            .sortedDescending()
            .toMutableSet()
            .apply {
                if (this.any { it.installed }) {
                    removeIf { !it.installed }
                } else {
                    val mostRecent = this.firstOrNull()
                    clear()
                    if (mostRecent != null) {
                        add(mostRecent)
                    }
                }
            }
    }

    fun List<LocalProject>.setDefaultOpenItems(settings: SelfSettings) =
        this.map {
            // A non-empty default from settings overrides the one chosen during merging.
            val openItem = settings.getDefaultOpenItem(it.path)
            if (!openItem.isEmpty()) it.copy(defaultOpenItem = openItem) else it
        }


    /**
     * Changes settings only and returns the same list; lookups use the exact path, not the
     * case-folded key.
     */
    fun List<LocalProject>.updateHidden(hidden: Map<String, Instant>, settingsManager: SettingsManager): List<LocalProject> {
        this.forEach {
            val projectPath = it.path
            val hiddenTime = hidden[projectPath] ?: return@forEach
            // The project changed after it was hidden, so the hide mark is cleared in settings.
            if (hiddenTime < it.lastModified.toJavaInstant()) {
                settingsManager.settings.update {
                    it.markProjectHidden(projectPath, false)
                }
            }
        }

        return this
    }

    fun List<LocalProject>.setupFavorites(favorites: Set<String>) =
        this.map { it.copy(favorite = favorites.contains(it.path)) }


    fun List<LocalProject>.removeHidden(hidden: Map<String, Instant>) = this.filter {
        // A project with no hide entry gets Instant.MIN and is always kept. If it was hidden at
        // T=10, lastModified 12 keeps it, while 8 or 10 drops it.
        val hiddenByDate = hidden[it.path] ?: Instant.MIN
        hiddenByDate < it.lastModified.toJavaInstant()
    }

    fun List<LocalProject>.addDominates(localItems: List<ApplicationManagerModelLocalEntry>): List<LocalProject> {
        // Lookup results by application type for this call only; a stored value may be null.
        val dominantToAppType: MutableMap<String, List<ApplicationManagerModelLocalEntry>?> =
            LinkedHashMap()
        return this.map {
            if (it.openItems.isEmpty())
                return@map it
            // Only the type of the first open item, the top of the sorted set, selects the
            // dominating items.
            val applicationType: String = it.openItems.first().applicationType
            dominantToAppType.putIfAbsent(
                applicationType,
                ApplicationManagerImpl.findDominatingActivationItem(localItems, applicationType)
            )
            val openItems = it.openItems
            val dominants: MutableList<OpenItem> = ArrayList()
            val list: List<ApplicationManagerModelLocalEntry>? =
                dominantToAppType[applicationType]
            if (list != null) {
                for (item: ApplicationManagerModelLocalEntry in list) {
                    // Each candidate is stamped with the project's lastModified. It is added only
                    // when no existing item has the same build and application type.
                    val openItem: OpenItem = OpenItem.fromFeedItem(item.localItem, item.customName, it.lastModified)
                    if (openItems.none { first ->
                            first.build == openItem.build
                                    && first.applicationType == openItem.applicationType
                        }) {
                        dominants.add(openItem)
                    }
                }
            }
            it.copy(openItems = openItems + dominants)
        }
    }

    fun List<LocalProject>.addExistingGitVcs(): List<LocalProject> = this.map {
        val vcsInfo = getExistingGitVcs(it)
        // NO_VCS leaves the project untouched, so its existing vcsInfo is kept.
        if (vcsInfo != VcsInfo.NO_VCS) {
            it.copy(vcsInfo = it.vcsInfo + vcsInfo)
        } else {
            it
        }
    }

    private fun getExistingGitVcs(project: LocalProject): VcsInfo {
        val configFile = File(project.path) / ".git" / "config"

        return vcsInfoCache.computeIfAbsent(configFile.absolutePath) { key ->
            // Reads the url of the "origin" remote from the repository's git config
            try {
                if (configFile.exists()) {
                    // True from the origin remote header until the next section header; the first
                    // url line inside that section is returned.
                    var inRemote = false
                    configFile.readLines().forEach { line ->
                        if (line.trimIndent().startsWith("[remote \"origin\"]")) {
                            inRemote = true
                            return@forEach
                        }
                        if (inRemote) {
                            if (line.startsWith("[") && !line.startsWith("[remote \"origin\"]")) {
                                inRemote = false
                            }
                            // Splits on '=' and whitespace, so "\turl = x" gives ["url", "x"].
                            val split = line.split(Regex("[=\\s]+")).filter { it.isNotEmpty() }
                            if (split.size > 1 && split[0] == "url") {
                                return@computeIfAbsent VcsInfo(split[1])
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Any failure is logged and falls through to NO_VCS, which is then cached for this
                // path.
                Logger.info(t, "Failed to detect Git repository for ${project.path}: ${t.message}")
            }
            return@computeIfAbsent VcsInfo.NO_VCS
        }
    }
}
