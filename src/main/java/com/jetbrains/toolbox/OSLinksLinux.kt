/*
 * Keeps a Linux .desktop launcher in the applications directory in step with each installed feed
 * item. Install, change and refresh events all go to updateDesktopEntry, which takes a per-channel
 * path from storeItemHelperPath, writes the icon into the channel directory, builds the entry map
 * and passes it to writeDesktopFile. Uninstall finds the same path through retrieveItemHelperPath
 * and deletes the file. writeDesktopFile rewrites only when the content differs, keeps keys the
 * user added, and then asks external tools to refresh the icon cache and desktop database.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.asString
import com.jetbrains.toolbox.interop.Processes
import java.io.File
import org.tinylog.kotlin.Logger

class OSLinksLinux(private val applicationsPath: String, channelSettings: ChannelSettingsManagerBase) :
    OSLinks(channelSettings) {

    /**
     * Creates the applications directory if it is missing. mkdir creates only the last path
     * component, and any exception is logged rather than propagated.
     */
    init {
        val dir = File(applicationsPath)
        if (!dir.exists()) {
            try {
                dir.mkdir()
            } catch (t: Throwable) {
                Logger.error(t)
            }
        }
    }

    override val name: String = "OSLinks"

    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationChanged(item: LocalFeedItem, previous: LocalFeedItem, progress: ActionProgress) {
        updateDesktopEntry(item)
    }

    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        // nothing to do
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
        // updateDesktopEntry writes nothing for an item with an empty command, so there is no file
        // to remove.
        if (item.feedItem.`package`.command.isEmpty()) return

        val desktopFilePath = retrieveItemHelperPath(item)
        val file = File(desktopFilePath)
        if (!file.exists()) return

        if (!file.delete()) {
            errorResult("Failed to remove desktop file $desktopFilePath.")
        }

        // need to update the icon cache after uninstalling the application
        updateIconCache()
    }

    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        updateDesktopEntry(item)
    }

    override fun getItemHelperPathImpl(item: LocalFeedItem, baseName: String): String {
        // A channel id of "ch-0" gives no suffix, "ch-12" gives "-12", and "beta" gives "beta". So
        // window class "jetbrains-idea" on channel "ch-3" maps to "jetbrains-idea-3.desktop". The
        // name falls back to baseName here, while the StartupWMClass value in updateDesktopEntry
        // falls back to "jetbrains-ide".
        val aliasSuffix = if (item.channelId == "ch-0") "" else
            if (item.channelId.startsWith("ch")) item.channelId.drop(2) else item.channelId

        val filename = (item.feedItem.intelliJPlatform?.startupWmClass
            ?: item.feedItem.startupWmClass
            ?: baseName) + aliasSuffix + ".desktop"
        return File(applicationsPath, filename).absolutePath
    }

    /**
     * Only logs a warning for each other entry with the same StartupWMClass. The entry whose path
     * equals desktopFilePath is skipped, and no file is changed.
     */
    private fun checkConflictingDesktopFiles(desktopFilePath: String, startUpWMClass: String) {
        DetectedApplicationsScannerLinux.walkDesktopEntriesLocations(DetectedApplicationsScannerLinux.getAllDesktopEntriesLocations()) { file, entries ->
            // another .desktop file declaring the same window class
            if (file != desktopFilePath && entries["StartupWMClass"] == startUpWMClass) {
                Logger.warn("Desktop file $file uses the same StartupWMClass $startUpWMClass")
            }
        }
    }

    private fun updateDesktopEntry(item: LocalFeedItem) {
        val feedItem = item.feedItem

        val command = feedItem.`package`.command
        if (command.isEmpty()) return

        val desktopFilePath = storeItemHelperPath(item)

        // Removes a leftover .icon.svg from the install directory, because the icon is now written
        // to the channel directory.
        val oldIcon = File(item.installDir, ".icon.svg")
        if (oldIcon.exists()) {
            oldIcon.delete()
        }

        val iconFile = writeIconIfNecessary(feedItem, item.channel.channelDirectory)

        val executable = getPathUnderRootDirectory(File(item.installDir), command)

        // A null or blank custom name falls back to the full name and version.
        var name = getCustomName(item)
        if (name == null || name.isBlank()) {
            name = item.feedItem.presentableFullNameAndVersion
        }

        val startupWmClass: String = feedItem.intelliJPlatform?.startupWmClass
            ?: feedItem.startupWmClass
            ?: "jetbrains-ide"

        checkConflictingDesktopFiles(desktopFilePath, startupWmClass)

        val osLinksPostfixes = feedItem.`package`.osLinksPostfixes
            ?.asSequence()
            ?.map { it.key to it.value.asString() }
            .orEmpty()

        // putAll runs last, so a postfix whose key matches a built-in one replaces it. For
        // example, an "Exec" postfix overrides the quoted executable path with %u.
        val updatedDotDesktop = mutableMapOf(
            "Name" to name,
            "Icon" to iconFile.absolutePath,
            "StartupWMClass" to startupWmClass,
            "Comment" to feedItem.description,
            "Exec" to "\"${executable.absolutePath}\" %u",
            "Version" to "1.0",
            "Type" to "Application",
            "Categories" to "Development;IDE;",
            "Terminal" to "false",
        ).apply { putAll(osLinksPostfixes) }

        writeDesktopFile(desktopFilePath, updatedDotDesktop)
    }

    companion object {

        /**
         * If the icon URL cannot be parsed, an empty ".icon" file is written and returned.
         * Otherwise the extension is .svg or .png depending on the media type, or none. The bytes
         * are written only when the file is missing or its content differs.
         */
        fun writeIconIfNecessary(feedItem: RemoteFeedItem, directory: File): File {
            val feedIcon = DataUrl.fromString(feedItem.iconUrl)
            if (feedIcon == null) {
                Logger.warn("Failed to parse the icon URL for $feedItem")
                val file = File(directory, ".icon")
                file.writeBytes(ByteArray(0))
                return file
            }

            val mediaType = feedIcon.mediaType
            val extension =
                if (mediaType == "image/svg+xml") ".svg" else if (mediaType == "image/png") ".png" else ""
            val iconFile = File(directory, ".icon$extension")
            val fileIconData = if (iconFile.exists()) iconFile.readBytes() else null
            val feedIconData = feedIcon.rawData()
            if (fileIconData == null || !fileIconData.contentEquals(feedIconData)) {
                iconFile.writeBytes(feedIconData)
            }

            return iconFile
        }

        /**
         * Keys in the existing file that are not in updatedDotDesktop count as user customizations
         * and are kept. Each one also drops the same key from customizableFields. Example: a file
         * with Name=A and X-Foo=1, updated with Name=B, is rewritten as Name=B followed by
         * X-Foo=1.
         */
        fun writeDesktopFile(path: String, updatedDotDesktop: Map<String, String>, customizableFields: Map<String, String> = emptyMap()) {
            val desktopFile = File(path)
            var needRewrite = !desktopFile.exists()
            val customizedSettingsFields = mutableMapOf<String, String>()
            val updatedDotDesktopCopy = updatedDotDesktop.toMutableMap()
            val customizableFieldsCopy = customizableFields.toMutableMap()

            if (desktopFile.exists()) {
                // parse the existing entries
                val desktopFileParsed = parseDesktopFile(desktopFile)

                desktopFileParsed.keys.forEach {
                    val value = desktopFileParsed[it]
                    // A key whose parsed value is null forces a rewrite.
                    if (value == null) {
                        needRewrite = true
                    } else {
                        if (updatedDotDesktopCopy.contains(it)) {
                            needRewrite = needRewrite || (value != updatedDotDesktopCopy[it])
                        } else {
                            // it belongs to the data customized by the user in the .desktop file, copy it
                            customizableFieldsCopy.remove(it)
                            customizedSettingsFields[it] = value
                        }
                    }
                }
                // if any of the new keys is missing from the .desktop file, rewrite it
                if (!needRewrite) needRewrite =
                    updatedDotDesktop.keys.any { !desktopFileParsed.keys.contains(it) }
            }
            // Any customizable field still pending forces a write, even if every managed key
            // already matches.
            if (needRewrite || customizableFieldsCopy.isNotEmpty()) {
                var desktopEntry = "[Desktop Entry]"
                // Map insertion order sets the line order: managed keys first, then kept user
                // keys, then customizable fields. A customizable key that is also a managed key
                // overrides the managed value.
                updatedDotDesktopCopy.putAll(customizedSettingsFields)
                updatedDotDesktopCopy.putAll(customizableFieldsCopy)
                updatedDotDesktopCopy.keys.forEach {
                    desktopEntry += "\n$it=${updatedDotDesktopCopy[it]}"
                }
                desktopFile.writeText(desktopEntry)
                // The file is readable by everyone, but only the owner can write or execute it.
                desktopFile.setReadable(true, false)
                desktopFile.setWritable(true, true)
                desktopFile.setExecutable(true, true)

                // The caches are refreshed only when the file was actually written.
                updateIconCache()
            }
        }

        /**
         * Each tool is started only when findExecutable locates it. If a tool is absent, only a
         * debug message is logged.
         */
        fun updateIconCache() {
            // refresh the icon cache and the desktop database
            val uic = StandardPaths.findExecutable("update-icon-caches")
            if (uic != null) {
                Processes.forkProcessNoWait(uic, listOf("-f"))
            } else {
                Logger.debug("update-icon-caches not found")
            }
            val udd = StandardPaths.findExecutable("update-desktop-database")
            if (udd != null) {
                Processes.forkProcessNoWait(udd, listOf(StandardPaths.applicationsLocationFile.absolutePath))
            } else {
                Logger.debug("update-desktop-database not found")
            }
        }

        /**
         * Builds the absolute path of toolbox.svg in the app's local data directory. The file
         * itself is not created here.
         */
        fun getIconFilename() = (File(StandardPaths.appLocalDataLocation) / "toolbox.svg").absolutePath
    }
}
