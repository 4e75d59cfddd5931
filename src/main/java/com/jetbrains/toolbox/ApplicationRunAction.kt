/*
 * Launches an installed application described by a local feed item, with caller arguments and
 * extra environment variables. start chooses how to launch. On macOS it first tries a bundle
 * launch and falls back if that throws. Otherwise it uses the package command if one is set, or
 * else dispatches on the package type. Every route ends in executeProcess, which either waits for
 * the process or forks it, with a run-as mode taken from the item flag or from channel settings
 * loaded synchronously. Package-defined arguments always go before the caller's arguments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationPackageType
import com.jetbrains.toolbox.interop.PlistHelper
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.interop.Processes.RunAsMode
import java.io.File
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {

    fun start(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {
        Logger.info("Starting ${item.feedItem} from ${item.installDir} with command-line parameters $arguments.")
        // Any Throwable from the bundle launch is only logged, and control falls through to the
        // command and type dispatch below.
        if (OS.isMac) {
            try {
                dmg_execute(arguments, wait, background, additionalEnvironment)
                return
            }
            catch (t: Throwable) {
                Logger.info("Cannot execute ${item.applicationDir} as DMG: ${t.message}")
            }
        }
        val type = item.feedItem.`package`
        val command = type.command
        // A non-empty command takes priority over the package type.
        if (command != "") {
            execute_command(command, arguments, wait, additionalEnvironment)
            return
        }
        if (type.type == ApplicationPackageType.Dmg) {
            dmg_execute(arguments, wait, background, additionalEnvironment)
        }
        else if (type.type == ApplicationPackageType.Run || type.type == ApplicationPackageType.Copy) {
            execute_run(arguments, wait, additionalEnvironment)
        }
        else {
            Logger.error("Cannot execute package: unknown package type to run. ${type.toJson()}")
            errorResult("Package type ${type.type} is unknown")
        }
    }

    fun startActivateFrame() {
        start(listOf())
    }

    fun startActivateProject(projectPath: String) {
        val fsInfo = File(projectPath)
        // An existing path is required, so a missing project raises an exception instead of being
        // handed to the application.
        if (!fsInfo.exists()) {
            throw Exception("Project not found: $projectPath")
        }
        start(listOf(projectPath))
    }

    fun startActivateProtocol(url: String) {
        start(listOf(url))
    }

    private fun dmg_execute(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OS.isMac) {
            errorResult("Only Mac OS is supported for 'dmg' package")
        }
        val dir = File(item.installDir)
        if (!dir.exists()) {
            errorResult("Application directory not found: ${dir.canonicalPath}")
        }
        // The bundle is either searched for under installDir, or installDir must itself be the
        // .app bundle.
        val path = if (item.feedItem.`package`.lookingAppUnderInstallDir) {
            getMacAppUnderDirectory(dir)
        }
        else {
            if (!dir.canonicalPath.endsWith(".app")) {
                errorResult("Application directory should have .app extension: ${dir.canonicalPath}")
            }
            dir
        }
        Logger.debug("Found executable bundle: $path")

        // In background mode, start the bundle's executable directly instead of going through `open`.
        if (background) {
            // When the plist gives no executable, control falls through to the command or `open`
            // routes below.
            val executable = PlistHelper.resolveExecutablePath(item.applicationDir)
            if (executable != null) {
               // Package arguments are added only when the caller supplies arguments. With package
               // ["-a"], caller [] gives [], and caller ["x"] gives ["-a", "x"].
               val argz = if (arguments.isNotEmpty()) item.feedItem.`package`.arguments + arguments else listOf()
                executeProcess(executable, argz, wait, additionalEnvironment)
                return
            }
        }
        if (item.feedItem.`package`.command.length > 0) {
            val command = item.applicationDir.div(item.feedItem.`package`.command);
            // The command is resolved against applicationDir. If that file does not exist, the
            // executable named by the bundle's plist is used instead.
            val executable = if (command.exists()) command else PlistHelper.resolveExecutablePath(item.applicationDir);
            if (executable != null) {
                executeProcess(executable, item.feedItem.`package`.arguments+arguments, wait, additionalEnvironment)
                return
            }
        }

        // `-n` makes `open` start a new instance even if one is already running, and everything
        // after `--args` goes to the application. For path /A.app, package ["-x"] and caller
        // ["p"], this gives ["-n", "/A.app", "--args", "-x", "p"].
        val argz = mutableListOf("-n", path.canonicalPath)
        if (arguments.isNotEmpty()) {
            argz.add("--args")
            argz += item.feedItem.`package`.arguments
            argz += arguments
        }
        executeProcess(File("/usr/bin/open"), argz, wait, additionalEnvironment)
    }

    private fun execute_command(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The command path is resolved relative to installDir, not the current working directory.
        val absoluteExecPath = getPathUnderRootDirectory(File(item.installDir), execPath)
        executeProcess(absoluteExecPath, item.feedItem.`package`.arguments+arguments, wait, additionalEnvironment)
        return
    }

    private fun execute_run(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        if (!OS.isWindows) {
            errorResult("Only Windows is supported for 'run' package type")
        }
        val dir = File(item.installDir)
        if (!dir.exists()) {
            errorResult("Application directory not found: ${dir.canonicalPath}")
        }
        // Exactly one .exe must sit directly in installDir. Zero files, several files or a failed
        // listing (null) all go to errorResult. That call cannot return, which is why `this` is
        // non-null afterwards.
        val path = with(dir.listFiles() { f -> f.name.endsWith(".exe") }) {
            if (this == null || this.size != 1) {
                val error = "Too many .exe files:: ${this?.joinToString(", ")}"
                Logger.debug(error)
                errorResult(error)
            }
            this.first()
        }
        Logger.debug("Found executable: $path")
        executeProcess(path, item.feedItem.`package`.arguments+arguments, wait, additionalEnvironment)
    }

    private fun executeProcess(path: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
        // The process runs with the executable's own directory as its working directory.
        val workingDir = path.parentFile
        if (wait) {
            Processes.executeProcessAndWait(path, arguments, workingDir, additionalEnvironment)
        }
        else {
            // The run-as mode is consulted only for forked launches, so waited launches always run
            // without it.
            val runAsAdministrator = isRunAsAdministrator()
            Processes.forkProcessNoWait(path, arguments, workingDir, additionalEnvironment, runAsAdministrator)
        }
    }

    private fun isRunAsAdministrator(): RunAsMode {
        val itemRunAsAdministrator = item.runAsAdministrator
        if (itemRunAsAdministrator) {
            return RunAsMode.RunAsAdministrator
        }

        // runBlocking blocks the calling thread until the settings load. If no settings exist, the
        // launch falls back to a normal user run.
        val settings = runBlocking { appSettings.loadChannelSettings(item) }
        if (settings == null) {
            return RunAsMode.RunAsUser
        }
        return if (settings.runAsAdmin) RunAsMode.RunAsAdministrator else RunAsMode.RunAsUser
    }
}
