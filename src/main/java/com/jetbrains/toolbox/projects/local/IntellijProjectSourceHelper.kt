/*
 * Reads an IDE's recent-projects XML file and turns its entries into LocalProject records, and
 * also collects the config directories of installed tools. detectProjectsFromFile drives the main
 * path: getProjectList parses the file through the shared docFactory into a map from raw path to
 * optional meta info, then detectProject resolves each path, finds its .idea folder and derives
 * name, time and icons. If docFactory could not be built, every load yields nothing and no
 * projects are found. The config-directory helpers group feed items by applicationType and return
 * path sets that mergeWith can combine.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.getPresentablePath
import com.jetbrains.toolbox.isEmptyDirectory
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.project.LocalProject

import java.io.File
import java.util.Base64

import javax.xml.parsers.DocumentBuilderFactory

import kotlinx.datetime.Instant

import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

object IntellijProjectSourceHelper {

    /**
     * Built once and shared by every loadXML call; null here makes each parse return null, so
     * getProjectList gives an empty map.
     */
    private val docFactory: DocumentBuilderFactory? = try {
        DocumentBuilderFactory.newInstance().apply {
            // Recent-projects files never need external entities or DTDs
            setFeature("http://xml.org/sax/features/external-general-entities", false)
            setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            isXIncludeAware = false
            isExpandEntityReferences = false
        }
    } catch (t: Throwable) {
        Logger.error(t, "Couldn't create XML Document builder")
        null
    }

    /**
     * extension picks the file to look for, and encodedFormat becomes the MIME subtype in the data
     * URL, so SVG gives image/svg+xml.
     */
    private enum class ImageFormat(val extension: String, val encodedFormat: String) {
        SVG("svg", "svg+xml"),
        PNG("png", "png")
    }

    fun detectProjectsFromFile(
        config: IntelliJConfiguration,
        recentProjects: File,
        baseDir: String = ""
    ): List<LocalProject> {
        // mutableMapOf keeps insertion order, so projects follow the order in which getProjectList
        // met them in the XML.
        val projectsList = getProjectList(recentProjects).toList()
        val detectedProjects = projectsList.mapNotNull { (project, metaInfo) ->
            try {
                detectProject(baseDir, project, recentProjects, metaInfo)
            } catch (t: Throwable) {
                Logger.warn(t, "Failed to process project $baseDir $project")
                null
            }
        }
        // With showSingleProject off, a file yielding zero or one project returns nothing; two or
        // more are returned as they are.
        if (detectedProjects.size <= 1 && !config.showSingleProject) return emptyList()
        return detectedProjects
    }

    private fun detectProject(baseDir: String, project: String, path: File, metaInfo: NodeList?): LocalProject? {
        // Macros are substituted in the joined string, but the display path below uses the raw,
        // unsubstituted text.
        val fullPathStr = getFullPath(baseDir, project, path)
        val projectFile = File(fullPathStr).takeIf { it.exists() } ?: return null
        val displayPath = getPresentablePath(baseDir + project)
        val canonicalPath = projectFile.canonicalPath
        val dotIdea = getDotIdeaFile(projectFile)

        // Only an empty directory with no .idea is skipped; a plain-file project always passes
        // this check.
        if (!projectFile.isFile && !dotIdea.exists() && projectFile.isEmptyDirectory()) {
            Logger.info("$project is empty $canonicalPath ${dotIdea.absolutePath}")
            return null
        }

        // Order of sources: the meta-info timestamp, then workspace.xml's mtime, then the project
        // file's own mtime. A directory with neither meta info nor workspace.xml gets null and is
        // dropped.
        val lastModified = getProjectLastModifiedTime(dotIdea, metaInfo, projectFile) ?: run {
            Logger.info("Cannot detect last modified time for $project")
            return null
        }
        val name = getProjectName(projectFile, dotIdea)

        return LocalProject(
            name = name,
            path = canonicalPath,
            displayPath = displayPath,
            lastModified = lastModified,
            lightIconUrl = readIconWithPriority("icon", dotIdea),
            darkIconUrl = readIconWithPriority("icon_dark", dotIdea)
        )
    }

    private fun getProjectLastModifiedTime(
        dotIdea: File,
        metaInfo: NodeList?,
        projectFile: File
    ): Instant? {
        val currentMetaInfo = metaInfo
        if (currentMetaInfo != null) {
            val metaInfoProjectLastModified = getProjectLastModifiedTimeFromMetaInfo(currentMetaInfo)
            if (metaInfoProjectLastModified != null) return metaInfoProjectLastModified
        }
        val workspace = dotIdea.div("workspace.xml")
        return when {
            !workspace.exists() -> when {
                projectFile.isFile -> Instant.fromEpochMilliseconds(projectFile.lastModified())
                else -> null
            }

            else -> Instant.fromEpochMilliseconds(workspace.lastModified())
        }
    }

    /**
     * A directory project holds .idea inside itself, while a file project looks for .idea beside
     * it in its parent directory.
     */
    private fun getDotIdeaFile(projectFile: File): File {
        val file =
            if (projectFile.isDirectory) projectFile
            else projectFile.parentFile
        return file.div(".idea")
    }

    /**
     * A non-empty .name file wins, after trimming. Otherwise a directory keeps its name and a file
     * loses its extension, so app.ipr becomes app.
     */
    private fun getProjectName(projectFile: File, dotIdea: File): String {
        val nameFile = dotIdea.div(".name")
        if (nameFile.exists()) {
            return nameFile.readText().trim()
        }
        return if (projectFile.isDirectory) {
            projectFile.name
        } else {
            projectFile.nameWithoutExtension
        }
    }

    /**
     * SVG is tried before PNG and the first existing file wins. If neither exists, the result is
     * an empty string.
     */
    private fun readIconWithPriority(name: String, dotIdea: File): String {
        val formats = listOf(ImageFormat.SVG, ImageFormat.PNG)
        for (format in formats) {
            val icon = dotIdea.div(name + "." + format.extension)
            if (icon.exists()) {
                val encodedProjectIcon = Base64.getEncoder().encode(icon.readBytes())
                return "data:image/${format.encodedFormat};base64,${String(encodedProjectIcon)}"
            }
        }
        return ""
    }

    /**
     * $APPLICATION_CONFIG_DIR$ becomes the grandparent of the recent-projects file. For
     * <config>/options/recent.xml that is <config>, matching the layout built by
     * getConfigUserLocationPath.
     */
    fun getFullPath(baseDir: String, project: String, path: File): String {
        return (baseDir + project)
            .replace(
                "\$USER_HOME\$",
                StandardPaths.home.absolutePath
            )
            .replace(
                "\$APPLICATION_CONFIG_DIR\$",
                path.parentFile.parentFile.absolutePath
            )
    }

    /**
     * The check is done on the runtime type. Local items keep customName, remote items get an
     * empty name, and any other type goes to errorResult.
     */
    inline fun <reified T> getOpenItem(item: T, customName: String, projectLastModified: Instant): OpenItem {
        return when (item) {
            is LocalFeedItem -> OpenItem.fromFeedItem(item, customName, projectLastModified)
            is RemoteFeedItem -> OpenItem.fromFeedItem(item, "", projectLastModified)
            else -> errorResult("Wrong argument in IntellijProjectSource::findProject")
        }
    }

    /**
     * Paths come from two options. additionalInfo entries map each key to the option nodes under
     * RecentProjectMetaInfo, and recentPaths adds paths with null meta. putAll overwrites and
     * putIfAbsent does not, so meta info wins in either order.
     */
    private fun getProjectList(file: File): Map<String, NodeList?> {
        val document: Document = loadXML(file) ?: return emptyMap()

        val projectsList = mutableMapOf<String, NodeList?>()

        // getElementsByTagName returns every descendant, so nested option elements are visited
        // too; only those named additionalInfo or recentPaths are acted on.
        val options = document.getElementsByTagName("option").filterItems()
        options.forEach { option ->
            val name = option.getAttribute("name")
            if (name == "additionalInfo") {
                val mapCandidates = option.getElementsByTagName("map")
                val entries = mapCandidates.filterItems().flatMap { map ->
                    map.getElementsByTagName("entry").filterItems()
                }.map { entry ->
                    entry.getAttribute("key") to
                            ((entry
                                .getElementsByTagName("value")
                                .item(0) as Element)
                                .getElementsByTagName("RecentProjectMetaInfo")
                                .item(0) as Element)
                                .getElementsByTagName("option")
                }.toMap()
                projectsList.putAll(entries)
            } else if (name == "recentPaths") {
                try {
                    val pathOptions =
                        (option.getElementsByTagName("list").item(0) as Element).childNodes.filterItems()
                    pathOptions.forEach { pathOption ->
                        projectsList.putIfAbsent(pathOption.getAttribute("value"), null)
                    }
                } catch (t: Throwable) {
                    Logger.info(t)
                }
            }
        }
        return projectsList
    }

    /**
     * The first option named projectOpenTimestamp is read as epoch milliseconds, so "1500" becomes
     * 1.5 s after the epoch. If it is missing or not a number, the result is null and the caller
     * falls back to file times.
     */
    private fun getProjectLastModifiedTimeFromMetaInfo(metaInfo: NodeList): Instant? {
        val timeElement = metaInfo.filterItems()
            .firstOrNull { el ->
                el.getAttribute("name") == "projectOpenTimestamp"
            } ?: return null

        val lastMod =
            timeElement.getAttribute("value").toLongOrNull() ?: run {
                Logger.error("Failed to parse project open timestamp ${timeElement.getAttribute("value")}")
                return null
            }

        return Instant.fromEpochMilliseconds(lastMod)
    }

    /**
     * Like getOpenItem this dispatches on runtime type; a local item is unwrapped to the
     * RemoteFeedItem it carries.
     */
    inline fun <reified T> getRemoteFeedItem(item: T): RemoteFeedItem {
        return when (item) {
            is RemoteFeedItem -> item
            is LocalFeedItem -> item.feedItem
            else -> errorResult("Wrong argument in IntellijProjectSource::findProject")
        }
    }

    /**
     * A fresh builder is made per call. A parse error is logged at info level and turned into
     * null, which callers treat as an empty project list.
     */
    private fun loadXML(file: File): Document? {
        Logger.info("Reading recent projects from $file")
        return try {
            docFactory?.newDocumentBuilder()?.parse(file)
        } catch (t: Throwable) {
            Logger.info(t, "Failed to read $file")
            null
        }
    }

    /**
     * Turns a NodeList into a List and drops non-element nodes such as text and comments.
     */
    private fun NodeList.filterItems(): List<Element> {
        return (0 until length).map { item(it) }.filterIsInstance<Element>()
    }

    /**
     * A null or empty location gives an empty string. Otherwise the result is the absolute path
     * <location>/config/options/<recentProjectsFilename>.
     */
    fun getConfigUserLocationPath(config: IntelliJConfiguration, userLocationPath: String?): String {
        return when {
            userLocationPath.isNullOrEmpty() -> ""
            else -> File(userLocationPath)
                .div("config")
                .div("options")
                .div(config.recentProjectsFilename)
                .absolutePath
        }
    }

    /**
     * Takes the union per key: missing keys get a new set, and existing paths are kept, with
     * duplicates absorbed by the set.
     */
    fun MutableMap<String, MutableSet<String>>.mergeWith(other: Map<String, Set<String>>) {
        other.forEach { (type, paths) ->
            this.computeIfAbsent(type) { mutableSetOf() }.addAll(paths)
        }
    }

    /**
     * Remote and local items are grouped by applicationType. Items with no intelliJPlatform add no
     * path, so a type can map to an empty set.
     */
    fun getDefaultConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
    ): Map<String, Set<String>> {
        val remotes = remoteFeed.asSequence().flatMap { it.remoteItems }
        val locals = localItems.map { it.feedItem }
        return (remotes + locals).groupBy { it.applicationType }
            .mapValues { (_, items) ->
                items.mapNotNull(::getDefaultConfigDir).toSet()
            }
    }

    /**
     * Same grouping as getDefaultConfigDirs, but each type collects the old config paths
     * osIntegrationManager reports for every pattern and configuration pair.
     */
    fun getGuessedConfigDirs(
        localItems: List<LocalFeedItem>,
        remoteFeed: List<ApplicationManagerModelRemoteEntry>,
        osIntegrationManager: OSIntegrationManager,
    ): Map<String, Set<String>> {
        val remotes = remoteFeed.flatMap { it.remoteItems }
        val locals = localItems.map { it.feedItem }
        return (remotes + locals).groupBy { it.applicationType }
            .mapValues { (_, items) ->
                getOldConfigDirs(items, osIntegrationManager).toSet()
            }
    }

    private fun getDefaultConfigDir(item: RemoteFeedItem): String? =
        item.intelliJPlatform?.defaultConfigDirectory?.absolutePath

    private fun getOldConfigDirs(
        items: List<RemoteFeedItem>,
        osIntegrationManager: OSIntegrationManager,
    ): Set<String> {
        // Items without platform data are skipped, and the results from all configurations are
        // merged into one set.
        val platforms = items.mapNotNull { it.intelliJPlatform }
        return platforms.flatMap { intellijData ->
            val patterns = intellijData.directoryPatterns
            intellijData.config.flatMap { configuration ->
                osIntegrationManager.getOldConfigPaths(patterns, configuration)
            }
        }.toSet()
    }
}
