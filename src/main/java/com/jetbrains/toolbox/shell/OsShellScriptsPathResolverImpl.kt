/*
 * Resolves and validates the folder for shell scripts by comparing it against the shell's PATH
 * entries plus folders this instance has added itself. addDefaultPath creates the default folder
 * if needed and registers it through the OS integration manager. It records each success so later
 * checks include the folder even if the shell environment does not list it. A leading "~" is
 * expanded to the home directory before use.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsPathResolver
import com.jetbrains.toolbox.ShellScriptsPathValidationResults
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.div
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.tinylog.kotlin.Logger

class OsShellScriptsPathResolverImpl(
    private val osIntegrationManager: OSIntegrationManager,
    private val shellEnvironment: ShellEnvironment
) : OsShellScriptsPathResolver {
    /**
     * Holds only folders whose addLocationToPath call returned true, and is never cleared.
     */
    private val addedPaths = mutableListOf<File>()

    private fun currentResolvedPaths() = shellEnvironment.path.split(*arrayOf(StandardPaths.pathSeparator))
        .map { File(it) } + addedPaths

    override fun addDefaultPath() {
        val pathToAdd = getDefaultPath()

        if (currentResolvedPaths().contains(pathToAdd)) return

        // A failed mkdirs is only logged, and adding the folder to PATH is still attempted.
        if (!pathToAdd.exists() && !pathToAdd.mkdirs()) {
            Logger.warn("Could not create default scripts directory: ${pathToAdd.absolutePath}")
        }

        if (osIntegrationManager.addLocationToPath(pathToAdd)) {
            addedPaths.add(pathToAdd)
        }
    }

    override fun validateShellPath(absolutePath: String): ShellScriptsPathValidationResults {
        if (absolutePath.isEmpty()) {
            return ShellScriptsPathValidationResults.Valid
        }
        val fullPathIfRelative = if (absolutePath.startsWith("~")) {
            getFullPath(absolutePath)
        } else {
            absolutePath
        }
        val folder = File(fullPathIfRelative)
        if (!folder.exists()) {
            return ShellScriptsPathValidationResults.NotExists
        }

        // Compares absolute path strings after "~" expansion, ignoring case only on Windows.
        val isFolderInPath = currentResolvedPaths().any {
            it.absolutePath.equals(
                fullPathIfRelative,
                ignoreCase = OS.isWindows
            )
        }

        if (!folder.isDirectory) return ShellScriptsPathValidationResults.NotDirectory

        // Checks run in a fixed order (exists, directory, writable, on PATH), so only the first
        // failure is reported.
        return if (!Files.isWritable(folder.toPath())) ShellScriptsPathValidationResults.NotWritable
        else if (!isFolderInPath) ShellScriptsPathValidationResults.NotInPath
        else ShellScriptsPathValidationResults.Valid
    }

    override fun getDefaultPath(): File {
        val homeUsrLocalBin = File("/usr/local/bin")
        // On macOS, /usr/local/bin is used when it exists and is writable. Otherwise a "scripts"
        // folder under the app's local data location is used.
        return if (OS.isMac && homeUsrLocalBin.exists() && homeUsrLocalBin.canWrite()) {
            homeUsrLocalBin
        } else {
            StandardPaths.appLocalDataLocationFile / "scripts"
        }
    }

    override fun shellScriptsLocation(setting: SelfSettings) = setting.shellScripts.location
        ?: getDefaultPath().absolutePath

    override fun getShellLinksFolderOrDefault(setting: SelfSettings): String? {
        // Null means disabled, and a null or empty location falls back to the default path.
        if (!setting.shellScripts.enabled) return null
        val path = setting.shellScripts.location;
        return if (path.isNullOrEmpty()) getDefaultPath().absolutePath
        else if (path.startsWith("~")) getFullPath(path)
        else path
    }

    // Expands a leading "~" to the user's home directory
    private fun getFullPath(path: String): String {
        val sanitizedPath = path.substring(1)
        val fullPath = "${StandardPaths.home.absolutePath}${StandardPaths.separator}$sanitizedPath"
        // normalize resolves "." and ".." segments, so "~/a/../b" becomes the home directory plus
        // "b".
        return Paths.get(fullPath).normalize().toString()
    }
}
