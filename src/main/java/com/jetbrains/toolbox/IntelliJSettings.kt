/*
 * Keeps the per-channel .vmoptions file of IntelliJ-based IDEs, and a version-specific plugins
 * directory, in step with installs, updates, refreshes and removals. Lifecycle hooks go through
 * handleVmOptions, which creates the channel file from the first available source. Next comes
 * applyPluginsDirectory, and then the companion's ensureCorrectSettings, which enforces the xmx,
 * update, token and port-file properties. On upgrade, the user's file is merged with the old and
 * new feed defaults. Install steps run against a temp copy of the channel file whose directory
 * properties are redirected under the step's temp and logs directories.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider.Companion.toNativeSeparatorsInVmOptions
import com.jetbrains.toolbox.VmOptionsEditor.Companion.fromList
import com.jetbrains.toolbox.VmOptionsEditor.Companion.fromString
import com.jetbrains.toolbox.VmOptionsEditor.Companion.readVmOptions
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep
import com.jetbrains.toolbox.datamodel.AdditionalInstallStep.Command
import com.jetbrains.toolbox.datamodel.WithAdditionalEnvironmentVariables
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxy
import com.jetbrains.toolbox.util.sha256base64
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.file.Files

/**
 * Names the environment variable that hands a step its vmoptions file: IDEA64_VM_OPTIONS on
 * Windows and IDEA_VM_OPTIONS elsewhere.
 */
val env_idea_vmoptions_file = "IDEA${if(OS.isWindows)"64" else ""}_VM_OPTIONS"

/**
 * Loads the file, runs the block on the loaded editor and saves it back to the same path; if the
 * block throws, nothing is saved.
 */
inline fun editVmOptions(path: File, editor : VmOptionsEditor.() -> Unit){
  VmOptionsEditor.readVmOptions(path).let {
    editor(it)
    it.save(path)
  }
}

/**
 * Doubled backslashes are replaced before single ones, so an escaped separator from a .vmoptions
 * file becomes one slash instead of two.
 */
private fun normalizeVmOptionsPath(path: String): String {
  return path.trim().replace("\\\\", "/").replace("\\", "/")
}

/**
 * Returns the canonical shared parent of an IDE's config and system directories, or "" when either
 * path is blank or the two are not exactly <prefix>config and <prefix>system.
 */
fun getCommonDataFolder(configPath: String?, systemPath: String?): String {
  // Normalize input paths to handle Windows backslashes from .vmoptions
  if (configPath.isNullOrBlank()) return ""
  if (systemPath.isNullOrBlank()) return ""

  val normalizedConfigPath = normalizeVmOptionsPath(configPath)
  val normalizedSystemPath = normalizeVmOptionsPath(systemPath)

  // For JetBrains IDEs, config path should end with "config" and system path with "system"
  // Example:
  // configPath = "C:/Users/<user>/AppData/Roaming/JetBrains/WebStorm2025.2/config"
  // systemPath = "C:/Users/<user>/AppData/Local/JetBrains/WebStorm2025.2/system"

  // Find the common parent directory (JetBrains/ProductName/ folder)
  val commonPrefix = normalizedConfigPath.commonPrefixWith(normalizedSystemPath)

  // Verify we found a valid common prefix by checking if config/system suffixes match
  val expectedConfigSuffix = commonPrefix + "config"
  // Example: "/home/u/.ide/config" and "/home/u/.ide/system" share "/home/u/.ide/", so both checks
  // pass and "/home/u/.ide" is canonicalised. Paths that split earlier, such as "/a/config" and
  // "/b/system", fail and yield "".
  val expectedSystemSuffix = commonPrefix + "system"

  // Both paths must have this exact common prefix for the symmetry check
  if (normalizedConfigPath != expectedConfigSuffix || normalizedSystemPath != expectedSystemSuffix) {
    // Paths are not symmetric, return empty string
    return ""
  }

  // Convert to a proper file path and resolve any ../ or .. components
  // Remove trailing slash and normalize the path using Java File API
  val file = java.io.File(commonPrefix.trimEnd('/'))
  return file.canonicalPath
}

/**
 * The channel vmoptions file lives in the application directory's parent and is named after that
 * directory; for example, an applicationDir named 231.9011 gives 231.9011.vmoptions beside it.
 */
fun getChannelVmOptionsPath(item: LiteLocalFeedItem): File = item.applicationDir.let { it.parentFile / "${it.name}.vmoptions" }

fun LiteLocalFeedItem.getVmOptionsPath() : File = getChannelVmOptionsPath(this)

fun LiteLocalFeedItem.getPluginsPath() : File = applicationDir.let { it.parentFile / "${it.name}.plugins" }

fun LiteLocalFeedItem.getConfigPath() = IntelliJSettings.resolveIntellijConfigDirectory(this)

/**
 * Fails for items without IntelliJ platform data. A blank idea.plugins.path in the channel
 * vmoptions falls back to the platform default, and a blank final path fails the check.
 */
fun LocalFeedItem.resolvePluginsPath(): File {
  val intellij = this.feedItem.intelliJPlatform ?: error("This is not an IntelliJ based IDE: $this")
  // An explicit idea.plugins.path in the channel vmoptions overrides the platform default
  val pluginDirFile = IntelliJSettings
      .getChannelVmOptions(this)
      .getSystemProperty("idea.plugins.path")
      ?.takeIf { it.isNotBlank() }
      ?.let { File(it) }
      ?: intellij.defaultPluginsDirectory

  check(pluginDirFile.path.isNotBlank()) { "Failed to resolve plugins directory for $this" }
  return pluginDirFile
}

/**
 * The install, change and refresh hooks do nothing for items without IntelliJ platform data; the
 * removal hooks act on the derived paths regardless.
 */
class IntelliJSettings(private val localFeedItemsProvider: LocalFeedItemsProvider, private val intelliJPluginsProxy: IntelliJPluginsProxy) : ApplicationHandler() {
    override val name: String
        get() = "IntelliJ Settings"

    companion object {
        fun resolveIntellijConfigDirectory(item: LiteLocalFeedItem): File? {
            val vmoptions = VmOptionsEditor.readVmOptions(item.getVmOptionsPath())
            return resolveIntellijDataDirectory(item, vmoptions, "idea.config.path")
        }

        /**
         * An explicit property in the vmoptions wins even if its directory is missing; the
         * platform default is returned only when it exists on disk, otherwise the result is null.
         */
        private fun resolveIntellijDataDirectory(item: LiteLocalFeedItem, vmoptions: VmOptionsEditor, name: String): File? {
            vmoptions.getSystemProperty(name)?.let { return File(it) }
            item.feedItem.intelliJPlatform?.let { platformData ->
                val result = platformData.getDefaultDirectory(name)
                if (result.exists()) {
                    return result
                }
            }
            return null
        }

        /**
         * Points idea.plugins.path at the version-specific directory, seeding that directory from
         * an earlier plugins directory on first use, then re-applies the standard corrections.
         */
        fun applyPluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?, proxy: IntelliJPluginsProxy) {
            if (item.feedItem.intelliJPlatform == null) return

            val vmoptions = getChannelVmOptions(item)
            val existing = vmoptions
                .getOptionsByPrefix("-Didea.plugins.path=")
                .firstOrNull()

            // A plugins path outside the channel directory is treated as the user's own choice;
            // the whole method stops and leaves it in place.
            if (existing != null) {
                val neededPrefix = toNativeSeparatorsInVmOptions(item.channel.channelDirectory)
                if (!existing.removePrefix("-Didea.plugins.path=").startsWith(neededPrefix)) {
                    Logger.info("Found existing plugin dir for $item: $existing")
                    Logger.info("Version-specific plugin dir is not applied")
                    return
                }
            }

            val pluginsDir = item.getPluginsPath()
            // Only a missing directory is seeded, so plugins already present there are never
            // overwritten.
            if (!pluginsDir.isDirectory) {
                // Candidates are tried in order: the previous version's own plugins directory, the
                // previous platform default, then this version's default. The first one that
                // exists is copied in.
                resolveBasePluginsDirectory(item, previous)?.let { existingPluginsDirectory ->
                    Files.createDirectory(pluginsDir.toPath())
                    copyRecursively(existingPluginsDirectory, pluginsDir)
                }
            }

            // With no candidate to copy from, an empty directory is created instead.
            if (!pluginsDir.isDirectory) {
                pluginsDir.mkdir()
            }

            vmoptions.setSystemProperty("idea.plugins.path", toNativeSeparatorsInVmOptions(pluginsDir))
            vmoptions.save(getChannelVmOptionsPath(item))

            // Runs after the save, because ensureCorrectSettings re-reads the channel file from
            // disk; the early return above guarantees the platform data it requires with !!.
            ensureCorrectSettings(item, proxy)
        }

        private fun resolveBasePluginsDirectory(item: LocalFeedItem, previous: LocalFeedItem?): File? {
            val candidatePaths = buildList {
                previous?.let { add(it.getPluginsPath()) }
                previous?.feedItem?.intelliJPlatform?.defaultPluginsDirectory?.let { add(it) }
                item.feedItem.intelliJPlatform?.defaultPluginsDirectory?.let { add(it) }
            }
            candidatePaths.firstOrNull { it.isDirectory }?.let { pluginsDir ->
                Logger.info("Using plugins from $pluginsDir")
                return pluginsDir
            }
            return null
        }

        /**
         * Reads the user's file in the system charset, writes the merged text back, then applies
         * non-forced corrections against the next defaults.
         */
        fun upgradeVmOptions(
            vmoptionsPath: File,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String
        ) {
            val originalContent = vmoptionsPath.readText(OS.systemCharset)
            upgradeVmOptions(
                originalContent = originalContent,
                previousVmoptionsContent = previousVmoptionsContent,
                nextVmoptionsContent = nextVmoptionsContent
            ).let {
                fromString(it).save(vmoptionsPath)
            }
            ensureCorrectSettings(vmoptionsPath, nextVmoptionsContent)
        }

        /**
         * Three-way merge. Example: previous defaults are -Xmx750m and -XX:+UseG1GC; next defaults
         * are -Xmx2048m, -XX:+UseG1GC and -Dfoo=1; the user file is -Xmx750m, -XX:+UseG1GC and
         * -Dbar=2. -Xmx750m is dropped, -XX:+UseG1GC and the user's -Dbar=2 stay, and -Xmx2048m
         * and -Dfoo=1 are applied as new. A user -Xmx4g would be restored over the new default.
         */
        fun upgradeVmOptions(
            originalContent: String,
            previousVmoptionsContent: String,
            nextVmoptionsContent: String
        ): String {
            val originalEditor = fromString(originalContent)
            // Defaults are compared as trimmed, non-blank lines, so indentation and blank lines in
            // either text do not affect membership.
            val previousLines = previousVmoptionsContent
                .lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }

            val previousEditor = fromString(previousVmoptionsContent)
            val nextVmoptionsList = nextVmoptionsContent
                .lines()
                .map { it.trim() }
                .filter { it.isNotBlank() }


            // filter out blank lines and lines of the previous defaults that are gone from the next defaults
            val originalLinesRemovedOldOptions = originalContent
                .lines()
                .filterNot { line ->
                    line.isBlank() || previousLines.contains(line.trim()) && nextVmoptionsList.contains(line.trim())
                        .not()
                }

            // Every non-blank original line is kept except one that was a previous default and is
            // absent from the next defaults; since && binds tighter than ||, blank lines are
            // always dropped.
            val currentEditor = fromList(originalLinesRemovedOldOptions)

            // apply only the options that are new in the next defaults
            currentEditor.applyVmOptions(fromList(nextVmoptionsList.filter { previousLines.contains(it.trim()).not() }))

            // apply xmx and some system properties from the current config
            originalEditor.xmx?.let { xmx ->
                // keep the user's xmx if it differs from the previous default
                if (xmx != (previousEditor.xmx ?: "")) {
                    // A previous default without xmx compares against "", so any user xmx is kept
                    // in that case.
                    currentEditor.xmx = xmx
                }
            }
            // These are copied back from the original, so user-chosen config, system, plugins and
            // log locations override whatever the new defaults set.
            listOf(
                "idea.config.path",
                "idea.system.path",
                "idea.plugins.path",
                "idea.log.path"
            ).forEach { propName ->
                val value = originalEditor.getSystemProperty(propName)
                if (value != null) {
                    currentEditor.setSystemProperty(propName, value)
                }
            }

            return currentEditor.toString()
        }

        fun removeIncompatible(vmoptions_path: File, incompatible_options: List<String>) {
            val editor = readVmOptions(vmoptions_path)
            for (path_prefix in incompatible_options) {
                editor.removeOptionsByPrefix(path_prefix)
            }
            editor.save(vmoptions_path)
        }

        fun ensureCorrectSettings(
            item: LocalFeedItem,
            proxy: IntelliJPluginsProxy,
            force: Boolean = false
        ) {
            val platformData = item.feedItem.intelliJPlatform!!
            val vmOptionsPath = getChannelVmOptionsPath(item)
            removeIncompatible(vmOptionsPath, platformData.incompatibleVmoptions)
            // A failure while adding feed proxy options is only logged, so the incompatible-option
            // removal above and the corrections below still take effect.
            runCatching {
                ensureIntelliJFeedProxy(item, proxy)
            }.onFailure {
                Logger.error(it)
            }
            ensureCorrectSettings(vmOptionsPath, platformData.vmoptionsContent, force)
        }

        fun ensureIntelliJFeedProxy(
            item: LocalFeedItem,
            proxy: IntelliJPluginsProxy,
            vmOptionsPath: File = getChannelVmOptionsPath(item),
        ) {
            if (item.feedItem.intelliJPlatform == null) return
            // Each helper here reads, edits and saves the file on its own, so calls made in
            // sequence see one another's changes on disk.
            readVmOptions(vmOptionsPath).let { editor ->
                editor.ensureIntelliJFeedProxy(proxy, item)
                editor.save(vmOptionsPath)
            }
        }

        fun removeIntelliJFeedProxy(
            item: LiteLocalFeedItem,
            vmOptionsPath: File = getChannelVmOptionsPath(item),
        ) {
            // Does nothing when the file is absent or the platform has no authenticated plugins
            // URL info, so it has to run before the file is deleted.
            if (!vmOptionsPath.isFile) return
            val info = item.feedItem.intelliJPlatform?.toolboxAuthenticatedPluginsUrl ?: return
            readVmOptions(vmOptionsPath).let { editor ->
                info.vmOptionsPrefixesToRemove.forEach { editor.removeOptionsByPrefix(it) }
                editor.save(vmOptionsPath)
            }
        }

        fun getChannelVmOptions(item: LocalFeedItem): VmOptionsEditor =
            readVmOptions(getChannelVmOptionsPath(item))

        /**
         * With skipIfNoFile set, a missing channel file is left absent instead of being read,
         * edited and saved.
         */
        fun editChannelVmOptions(
            item: LocalFeedItem,
            skipIfNoFile: Boolean = false,
            action: VmOptionsEditor.() -> Unit
        ) {
            val file = getChannelVmOptionsPath(item)
            if (skipIfNoFile && !file.isFile) return
            val vmOptions = readVmOptions(file)
            action(vmOptions)
            vmOptions.save(file)
        }

        private fun VmOptionsEditor.ensureIntelliJFeedProxy(
            proxy: IntelliJPluginsProxy,
            item: LocalFeedItem,
        ) {
            // When the proxy resolves nothing, the editor is unchanged; otherwise old options are
            // removed before new ones are added, with the placeholder replaced by the local
            // plugins URL.
            val info = proxy.resolveLocalPlugins(item) ?: return
            info.feedItem.vmOptionsPrefixesToRemove.forEach { removeOptionsByPrefix(it) }
            info.feedItem.vmOptionsToAdd.forEach {
                addOption(it.replace("{TOOLBOX_PLUGINS_URL_PROXY_FEED}", info.localPluginsUrl))
            }
        }

        /**
         * Normalises a channel file against the feed defaults, and saves it only when something
         * changed or force is set.
         */
        private fun ensureCorrectSettings(
            vmoptions_path: File,
            default_vmoptions_content: String,
            force: Boolean = false
        ) {
            if (!vmoptions_path.exists()) {
                Logger.error("ensureCorrectSettings: channel vmoptions file does not exists: $vmoptions_path")
                return
            }
            val defaults = default_vmoptions_content.let { fromString(it) }
            val editor = vmoptions_path.let { readVmOptions(it) }
            var dirty = force
            val default_xmx = defaults.xmx
            val default_xmx_in_mb = defaults.xmxInMegaBytes
            if (default_xmx != null && default_xmx_in_mb != null) {
                val current_xmx_mb = editor.xmxInMegaBytes
                // An unparseable xmx, or one below the default, is reset to the default; a larger
                // value is kept. Example: with a 2048 MB default, 1024 MB is reset and 4096 MB
                // stays.
                if (current_xmx_mb == null) {
                    Logger.warn("ensureCorrectSettings: unable to parse xmx in $vmoptions_path, restoring default value of $default_xmx")
                    editor.xmx = default_xmx
                    dirty = true
                } else if (current_xmx_mb < default_xmx_in_mb) {
                    Logger.warn("ensureCorrectSettings: current xmx ${current_xmx_mb}m is less than default xmx ${default_xmx_in_mb}m. Restoring default value of $default_xmx in $vmoptions_path")
                    editor.xmx = default_xmx
                    dirty = true
                }
            } else {
                Logger.debug("ensureCorrectSettings: unable to parse default xmx for item $vmoptions_path")
            }

            val no_update_value = editor.getSystemProperty("ide.no.platform.update")
            // Any value other than "true", including absence, is overwritten and marks the file
            // dirty.
            if (no_update_value != "true") {
                Logger.info("ensureCorrectSettings: setting ide.no.platform.update to true in $vmoptions_path")
                editor.setSystemProperty("ide.no.platform.update", "true")
                dirty = true
            }

            // drop directory properties that point to missing directories under the temp directory
            val temp = StandardPaths.tempDir.canonicalPath
            // A directory property is removed only when its directory is missing and lies under
            // the temp directory; both paths are canonicalised before the prefix test.
            listOf(
                "idea.config.path",
                "idea.system.path",
                "idea.plugins.path",
                "idea.log.path"
            ).forEach { dirProp ->
                val value = editor.getSystemProperty(dirProp)
                if (value != null) {
                    val dir = File(value)
                    if (!dir.exists() && dir.canonicalPath.startsWith(temp)) {
                        Logger.debug("$dirProp=${dir.canonicalPath} is under temp directory and doesn't exist, removing property")
                        editor.removeSystemProperty(dirProp)
                        dirty = true
                    }
                }
            }

            // the token is derived from the vmoptions path
            val token = ("salt" + vmoptions_path + "alts").reversed().sha256base64()

            // The token depends only on the vmoptions path, so it stays the same for a given file
            // and is rewritten only after a move or an edit of the property.
            if (editor.getSystemProperty("toolbox.notification.token") != token) {
                editor.setSystemProperty("toolbox.notification.token", token)
                dirty = true
            }

            // The port file is the vmoptions path with .port appended, e.g.
            // 231.9011.vmoptions.port.
            val portfile = "${vmoptions_path.path}.port"
            if (portfile != editor.getSystemProperty("toolbox.notification.portFile")) {
                editor.setSystemProperty("toolbox.notification.portFile", portfile)
                dirty = true
            }

            if (dirty) {
                Logger.info("ensureCorrectSettings: saving corrected file at $vmoptions_path")
                editor.save(vmoptions_path)
            }
        }

        /**
         * Overwrites the channel file with the feed's default text in the system charset, then
         * runs the full corrections, including the feed proxy; requires IntelliJ platform data.
         */
        fun makeChannelVmOptionsFromItemDefault(item: LocalFeedItem, proxy: IntelliJPluginsProxy) {
            val platformData = item.feedItem.intelliJPlatform!!
            val vmoptions_path = getChannelVmOptionsPath(item)
            val default_vmoptions_content = platformData.vmoptionsContent
            Logger.info("makeChannelVmOptionsFromItemDefault: restoring settings in '${vmoptions_path}' to feed item defaults:\n-----\n${default_vmoptions_content}\n-----\n")
            vmoptions_path.writeText(default_vmoptions_content, charset = OS.systemCharset)
            ensureCorrectSettings(item, proxy)
        }
    }

    /**
     * The vmoptions file is created first because applyPluginsDirectory reads and rewrites that
     * same file.
     */
    override suspend fun onApplicationInstalled(item: LocalFeedItem, progress: ActionProgress) {
        handleVmOptions(item, null)
        applyPluginsDirectory(item, null, intelliJPluginsProxy)
    }

    override suspend fun onApplicationChanged(
        item: LocalFeedItem,
        previous: LocalFeedItem,
        progress: ActionProgress
    ) {
        handleVmOptions(item, previous)
        // Re-adds feed proxy options even when the existing channel file was kept as is.
        ensureIntelliJFeedProxy(item, intelliJPluginsProxy)
        applyPluginsDirectory(item, previous, intelliJPluginsProxy)
    }

    /**
     * removeIntelliJFeedProxy returns early once the file is gone, so it runs before
     * removeVmOptionsFile.
     */
    override suspend fun onApplicationRemoved(item: LocalFeedItem) {
        removePluginsDirectory(item)
        removeIntelliJFeedProxy(item)
        removeVmOptionsFile(item)
    }

    override suspend fun onApplicationUninstalled(item: LocalFeedItem, progress: ActionProgress?) {
    }

    /**
     * force makes the corrections write the file even when nothing differed.
     */
    override suspend fun onApplicationRefresh(item: LocalFeedItem, progress: ActionProgress?) {
        if (item.feedItem.intelliJPlatform != null) {
            ensureCorrectSettings(item, intelliJPluginsProxy, true)
        }
    }

    /**
     * If the step already sets the vmoptions variable, that file is used and the step is
     * unchanged. Otherwise the channel file is copied to <tempDir>/<build>.vmoptions, and both the
     * product-specific variable, when defined, and the generic one point at the copy.
     */
    private fun <T: WithAdditionalEnvironmentVariables<T>> T.withVmoptionsPath(tempDir: File, item: LocalFeedItem) : Pair<T, File> {
        var newStep = this
        val envIdeaVmoptionFile = additionalEnvironmentVariables[env_idea_vmoptions_file] as? String
        if(envIdeaVmoptionFile != null) {
            return newStep to File(envIdeaVmoptionFile)
        }

        val vmoptionsPath = tempDir / "${item.build}.vmoptions"
        val channelVmoptions = getChannelVmOptionsPath(item)
        if(channelVmoptions.exists()) {
            channelVmoptions.copyTo(vmoptionsPath)
        }

        newStep.intellijOptions?.vmoptionsEnvironmentVariable?.let { newStep += it to vmoptionsPath.absolutePath  }
        newStep += env_idea_vmoptions_file to vmoptionsPath.absolutePath
        return newStep to vmoptionsPath
    }


    /**
     * Prepares the step's vmoptions: needed directories are copied or created under tempDir and
     * repointed, logs go to logsDir, extra options and the feed proxy are applied, and agent
     * options are removed.
     */
    override fun processInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ): AdditionalInstallStep {
        val originalIntellijOptions = step.intellijOptions
        val (newStep, vmoptionsPath) = step.withVmoptionsPath(tempDir, item)
        originalIntellijOptions?.let { intellij ->
            val vmoptions = readVmOptions(vmoptionsPath)

            if (intellij.dirsToCopy.isNotEmpty()) {
                val pluginDir = vmoptions.getSystemProperty("idea.plugins.path")

                // copying config directories requires the plugin directory to be under the channel directory
                pluginDir?.let {
                    if (!it.startsWith(toNativeSeparatorsInVmOptions(item.channel.channelDirectory))) {
                        errorResult("Copying custom config directories is not supported when custom plugin directory is used")
                    }
                }
            }

            // Each entry is a property name such as idea.config.path. Its directory is resolved,
            // copied to <tempDir>/<property name>, and the property is repointed, so the step
            // works on the copy.
            intellij.dirsToCopy.forEach { dirToCopyRelative ->
                val dirToCopy = resolveIntellijDataDirectory(item, vmoptions, dirToCopyRelative)
                    ?: errorResult("Can't resolve required config directory $dirToCopyRelative for local item ${item.installDir}")

                if (!dirToCopy.exists()) {
                    errorResult("Config directory $dirToCopy doesn't exist")
                }

                Logger.debug("${step.id}: copying directory $dirToCopy to a temp location $tempDir")
                val tempDirectory = tempDir / dirToCopyRelative
                copyRecursively(dirToCopy, tempDirectory)
                vmoptions.setSystemProperty(dirToCopyRelative, toNativeSeparatorsInVmOptions(tempDirectory))
            }

            // These entries are also property names; each gets a fresh directory under tempDir.
            intellij.dirsToCreate.forEach { name ->
                val dir = tempDir / name
                dir.mkdirs()
                vmoptions.setSystemProperty(name, toNativeSeparatorsInVmOptions(dir))
            }

            // Pointing idea.log.path at logsDir is what lets cleanupInstallStep find idea.log
            // afterwards.
            vmoptions.setSystemProperty("idea.log.path", toNativeSeparatorsInVmOptions(logsDir))

            if (intellij.additionalVmoptionsContent.isNotEmpty()) {
                vmoptions.applyVmOptions(fromString(intellij.additionalVmoptionsContent))
            }

            vmoptions.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)

            // agent options from the channel vmoptions are not used by installation steps
            vmoptions.removeOptionsByPrefix("-agentlib")

            // Writes to the file chosen by withVmoptionsPath, normally the temp copy rather than
            // the channel file.
            vmoptions.save(vmoptionsPath)
        }

        return newStep
    }

    /**
     * A command gets its own vmoptions file only when it carries additional vmoptions content;
     * otherwise it is returned unchanged, with no variable added.
     */
    override fun processInstallStepCommand(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        command: Command,
        tempDir: File,
        logsDir: File
    ): Command {
        command.intellijOptions?.additionalVmoptionsContent?.takeIf { it.isNotEmpty() }?.let { additionalVmoptionContent ->
            val (processedCommand, vmoptionsPath) = command.withVmoptionsPath(tempDir, item)
            val vmoptions = readVmOptions(vmoptionsPath)
            // Commands get no directory redirection and no log path, only the extra options, the
            // feed proxy and the agent removal.
            vmoptions.applyVmOptions(fromString(additionalVmoptionContent))
            vmoptions.ensureIntelliJFeedProxy(intelliJPluginsProxy, item)
            // agent options from the channel vmoptions are not used by installation steps
            vmoptions.removeOptionsByPrefix("-agentlib")

            vmoptions.save(vmoptionsPath)
            return processedCommand
        }

        return command
    }

    /**
     * Copies the step's idea.log, if present, into the debug log line by line, prefixed with the
     * step id; the bracketing info lines are logged even when the file is absent.
     */
    override fun cleanupInstallStep(
        stage: InstallStage,
        item: LocalFeedItem,
        step: AdditionalInstallStep,
        tempDir: File,
        logsDir: File
    ) {
        val log = logsDir / "idea.log"
        Logger.info("${log.name} contents")
        if (log.exists()) {
            val step = step.id
            log.readLines().forEach {
                Logger.debug("$step idea.log: ${it.trim()}")
            }
        }
        Logger.info("${log.name} end contents")
    }

    override fun cleanupBaseImageBeforePatch(baseImageFeedItem: LiteLocalFeedItem) {
        removeVmOptionsFile(baseImageFeedItem)
        removePluginsDirectory(baseImageFeedItem)
        removeIntelliJFeedProxy(baseImageFeedItem)
    }

    /**
     * Ensures the channel file exists, trying sources in order: a file already there, the previous
     * version's file, another channel version's file, the user's vmoptions, then the feed
     * defaults.
     */
    fun handleVmOptions(item: LocalFeedItem, previous: LocalFeedItem?) {
        if (item.feedItem.intelliJPlatform == null) return
        // Both clean-ups run before a source is chosen, so a copied user file is taken after
        // ide.no.platform.update was removed from it.
        restoreOriginalFilesInBin(item.installDir)
        restoreUserVmOptions(item)
        val channel_vmoptions_path = getChannelVmOptionsPath(item)
        try {
            if (channel_vmoptions_path.exists()) {
                Logger.debug("Channel vmoptions file already exists: $channel_vmoptions_path")
            } else {
                if (previous != null) {
                    // trying to restore channel settings from the previous version
                    val previousItemVmoptionsPath = getChannelVmOptionsPath(previous)
                    if (previousItemVmoptionsPath.exists()) {
                        makeChannelVmOptionsFromPreviousItem(previous, item)
                        return
                    }
                }

                // trying to restore channel settings from any version with an existing channel vmoptions file
                for (previous_item in getOtherChannelItems(item)) {
                    val previousItemVmoptionsPath = getChannelVmOptionsPath(previous_item)
                    if (previousItemVmoptionsPath.exists()) {
                        makeChannelVmOptionsFromPreviousItem(previous_item, item)
                        return
                    }
                }

                // trying to restore channel settings from user vmoptions settings
                val user_vm_options_path = getUserVmOptionsPath(item)
                if (user_vm_options_path != null && File(user_vm_options_path).exists()) {
                    makeChannelVmOptionsFromUserVmOptions(user_vm_options_path, item)
                    return
                }

                // if there is nothing to copy from, create defaults from feed item values
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }
        } finally {
            // The finally block applies the corrections on every exit, including the early returns
            // and exceptions, as long as a channel file now exists.
            if (channel_vmoptions_path.exists()) {
                ensureCorrectSettings(item, intelliJPluginsProxy)
            }
        }
    }

    /**
     * Null when the platform defines no user vmoptions template; items without IntelliJ data go to
     * errorResult.
     */
    private fun getUserVmOptionsPath(item: LocalFeedItem): String? {
        val intelliJPlatform = item.feedItem.intelliJPlatform ?: errorResult("getUserVmOptionsPath: intellij section wasn't found in feed item")
        val user_vmoptions_template = intelliJPlatform.userVmOptions
        if (user_vmoptions_template.isEmpty()) return null;
        return user_vmoptions_template.expandEnvironmentVariables()
    }

    /**
     * Returns items in the same channel with a different install directory, in the provider's
     * order; handleVmOptions uses the first one that has a channel file.
     */
    private fun getOtherChannelItems(item: LocalFeedItem): List<LocalFeedItem> {
        return localFeedItemsProvider.localItems.value.filter {
            it.channel == item.channel && !it.isEqualByInstallDir(item)
        }
    }

    /**
     * On Windows only, each .orig file in bin is moved back over its name without the extension,
     * e.g. x.vmoptions.orig becomes x.vmoptions. A failed move is logged and the rest continue.
     */
    private fun restoreOriginalFilesInBin(installDir: String) {
        if (OS.isWindows) {
            val dir = File(installDir, "bin")
            (dir.listFiles() { f -> f.isFile && f.name.endsWith(".orig") } ?: emptyArray()).forEach { orig_file ->
                val file = File(dir, orig_file.nameWithoutExtension)
                Logger.warn("Renaming $orig_file to $file")
                try {
                    moveFile(orig_file, file)
                } catch (t: Throwable) {
                    Logger.error(t, "Unable to rename $orig_file to $file")
                }
            }
        }
    }

    /**
     * Copies the previous version's channel file unchanged. If the feed defaults changed between
     * versions, it merges them and swaps the proxy options; copy or upgrade failures fall back to
     * the feed defaults.
     */
    fun makeChannelVmOptionsFromPreviousItem(previous_item: LocalFeedItem, item: LocalFeedItem) {
        val channel_vm_options_path = getChannelVmOptionsPath(item)
        val previous_channel_vm_options_path = getChannelVmOptionsPath(previous_item)
        val previous_channel_vm_options_content = previous_channel_vm_options_path.readText(charset = OS.systemCharset)

        // copy existing vmoptions as-is, so the user changes will be preserved
        val intellij_platform_data = item.feedItem.intelliJPlatform
        if (intellij_platform_data == null) {
            Logger.warn("ASSERT: Empty intellij_platform_data in makeChannelVmOptionsFromPreviousItem")
            return
        }
        val previous_intellij_platform_data = previous_item.feedItem.intelliJPlatform
        if (previous_intellij_platform_data == null) {
            Logger.warn("ASSERT: Empty previous_intellij_platform_data in makeChannelVmOptionsFromPreviousItem")
            return
        }
        if (!previous_channel_vm_options_path.exists()) {
            Logger.warn("ASSERT: previous_channel_vm_options_path does not exists in makeChannelVmOptionsFromPreviousItem: $previous_channel_vm_options_path")
            return
        }
        try {
            // File.copyTo does not overwrite by default and throws if the target exists;
            // handleVmOptions calls this only when no channel file is present.
            previous_channel_vm_options_path.copyTo(channel_vm_options_path)
            Logger.info("makeChannelVmOptionsFromPreviousItem: copy $previous_channel_vm_options_path -> $channel_vm_options_path")
        } catch (t: Throwable) {
            Logger.error(
                t,
                "makeChannelVmOptionsFromPreviousItem: unable to copy '$previous_channel_vm_options_path' to '$channel_vm_options_path, trying to restore defaults"
            )
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            return
        }

        val previous_default_vmoptions_content = previous_intellij_platform_data.vmoptionsContent
        val next_default_vmoptions_content = intellij_platform_data.vmoptionsContent
        if (previous_default_vmoptions_content != next_default_vmoptions_content) {
            Logger.info("Upgrading vmoptions in $channel_vm_options_path")
            Logger.info("Previous content is +<${previous_channel_vm_options_content}>>>")
            Logger.info("Previous default vmoptions are +<${previous_default_vmoptions_content}>>>")
            Logger.info("Next default vmoptions are +<${next_default_vmoptions_content}>>>")
            try {
                upgradeVmOptions(
                    vmoptionsPath = channel_vm_options_path,
                    previousVmoptionsContent = previous_default_vmoptions_content,
                    nextVmoptionsContent = next_default_vmoptions_content
                )
                // The previous item's prefixes are used because the copied file still carries that
                // version's proxy options.
                removeIntelliJFeedProxy(previous_item, channel_vm_options_path)
                ensureIntelliJFeedProxy(item, intelliJPluginsProxy, channel_vm_options_path)
            } catch (t: Throwable) {
                Logger.error(
                    t,
                    "makeChannelVmOptionsFromPreviousItem: unable to upgrade '$channel_vm_options_path'." +
                            "Previous default vmoptions are '$previous_default_vmoptions_content'. " +
                            "Next default vmoptions are '$next_default_vmoptions_content'. " +
                            "Error: ${t.message}"
                )
                makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
            }
            val errorMessagePrefix = "Upgrade result is +<"
            // Reads the result back so that an unreadable file is reported through errorResult.
            try {
                channel_vm_options_path.readText(charset = OS.systemCharset)
            } catch (t: Throwable) {
                errorResult(errorMessagePrefix + ": ${t.message}", t)
            }
        }
    }

    fun makeChannelVmOptionsFromUserVmOptions(user_vm_options_path: String, item: LocalFeedItem) {
        val channel_vm_options_path = getChannelVmOptionsPath(item)
        // Deleted first because copyTo refuses to overwrite an existing target.
        channel_vm_options_path.delete()
        Logger.info("makeChannelVmOptionsFromUserVmOptions: copying user vmoptions from '$user_vm_options_path' to '$channel_vm_options_path")
        try {
            File(user_vm_options_path).copyTo(channel_vm_options_path)
        } catch(t: Throwable) {
            Logger.error(t, "makeChannelVmOptionsFromUserVmOptions: unable to copy '$user_vm_options_path' to '$channel_vm_options_path (${t.message}), trying to restore defaults");
            makeChannelVmOptionsFromItemDefault(item, intelliJPluginsProxy)
        }
    }

    /**
     * Removes ide.no.platform.update from the user's vmoptions once, guarded by a marker file
     * beside it. The marker is written before the edit, so a failed edit is not retried; if the
     * marker cannot be written, the edit still runs and will be tried again next time.
     */
    fun restoreUserVmOptions(item: LocalFeedItem) {
        val user_vm_options_path = getUserVmOptionsPath(item) ?: return
        val user_vm_options_file = File(user_vm_options_path)
        if (!user_vm_options_file.exists()) return
        val parentFile = user_vm_options_file.parentFile
        val marker_file = parentFile / ".toolbox.user.vmoptions.processed"
        if (marker_file.exists()) {
            Logger.debug("restoreUserVmOptions: marker file '${marker_file}' exists, skipping any user vmoptions processing")
            return
        }
        try {
            marker_file.writeText("")
        } catch (e: Exception) {
            Logger.error(e, "Unable to create marker file ($marker_file), skipping")
        }

        try {
            editVmOptions(user_vm_options_file) { removeSystemProperty("ide.no.platform.update") }
        } catch(e: Exception) {
            Logger.error(e, "Unable to remove 'ide.no.platform.update' in user vmoptions at $user_vm_options_path, skipping")
        }
    }

    /**
     * Only a regular file is deleted; a missing path or a directory at that path is left alone.
     */
    fun removeVmOptionsFile(item: LiteLocalFeedItem) {
        val channel_vmoptions_path = getChannelVmOptionsPath(item)
        if (channel_vmoptions_path.isFile) {
            channel_vmoptions_path.delete()
        }
    }

    /**
     * Deletes the version-specific plugins directory and everything in it.
     */
    fun removePluginsDirectory(item: LiteLocalFeedItem) {
        val dir = item.getPluginsPath()
        if (dir.exists()) {
            dir.deleteRecursively()
        }
    }
}
