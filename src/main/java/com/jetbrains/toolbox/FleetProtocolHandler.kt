/*
 * Opens "fleet" links. It waits for local detection and for any install of the requested version
 * that is already running, or installs that version from the remote feed. It then either sends the
 * link to a running instance of that build over a localhost socket or starts the build with the
 * link as its argument. A running instance is found through pid-named files in the per-user "proc"
 * cache directory, whose location platformPath works out for each OS.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fleet.OpenUrlRequest
import com.jetbrains.toolbox.fleet.ProcData
import com.jetbrains.toolbox.i18n.i18n
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Lazy message supplier, logged together with the exception when sending to a running instance
 * fails.
 */
private val startFleetIfRequiredFailureMessage = { "Cannot start Fleet" }

class FleetProtocolHandler(
    private val locals: LocalApplications,
    private val remote: RemoteApplications,
    private val pendingActions: ApplicationPendingActions,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
    private val fleetManager: FleetManager,
    private val applicationManager: ApplicationManager,
    private val osIntegrationManager: OSIntegrationManager,
) : ProtocolHandler {

    /**
     * Only the host is checked, so any scheme or path whose host is "fleet" is accepted.
     */
    override fun canHandle(uri: URI): Boolean = uri.host == "fleet"

    override suspend fun handle(uri: URI) {
        // Links with no version query parameter are ignored without any message.
        val version = uri.parseQuery()["version"] ?: return
        locals.awaitInitialDetection()
        // The first lookup only decides whether to wait. Blocking on an install that is already in
        // progress lets the lookup below find that build rather than starting a second install.
        if (fleetManager.findRequiredBuild(version) == null) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)
            val installing = fleetManager.getInstalling(version)
            if (installing != null) {
                uiGlobalState.showWindow()
                pendingActions.isUnderProgress(installing)?.awaitFinish()
            }
        }
        // Install only if the build is still missing after waiting. A null result means there is
        // nothing to open.
        val fleet = fleetManager.findRequiredBuild(version) ?: tryInstall(version)
        fleet?.let { startFleetIfRequired(it, uri) }
    }

    private suspend fun tryInstall(version: String): LocalFeedItem? {
        // The feed must be loaded before getRemote, or a version that exists could look absent.
        remote.awaitFirstFeedUpdate()
        Logger.info("Fleet build $version is not found, installing")

        // Not in the feed: if no build exists anywhere, the download page is opened; otherwise an
        // error names the version. Both paths return null.
        fleetManager.getRemote(version) ?: run {
            if (!fleetManager.isAnyBuildExists()) {
                osIntegrationManager.openUrl("https://download.example/?from=toolbox-link")
                Logger.info("No fleet builds exist locally or remote, version: $version")
            } else {
                if (fleetManager.isAnyLocalBuildExists()) {
                    Logger.info("Fleet builds were found locally")
                }
                if (fleetManager.isAnyRemoteBuildExists()) {
                    Logger.info("Fleet builds were found in remote feed")
                }
                notifications.showErrorMessage(i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to version))
            }
            return null
        }

        uiGlobalState.showWindow()
        fleetManager.install(version)
        // Old builds are removed after the install. The lookup runs again because install returns
        // nothing, and it can still yield null.
        fleetManager.removeOldBuilds(version)
        return fleetManager.findRequiredBuild(version)
    }

    private suspend fun startFleetIfRequired(fleet: LocalFeedItem, uri: URI) {
        // Set when there is no running instance or when sending the link fails.
        var isStartRequired = false
        val runningFleet = fleet.getRunning()
        if (runningFleet == null) {
            isStartRequired = true
        } else {
            // The blocking socket work runs on the IO dispatcher. It is interruptible, so
            // cancelling handle interrupts the thread.
            runInterruptible(Dispatchers.IO) {
                try {
                    Socket("127.0.0.1", runningFleet.port).use { socket ->
                        val openUrlRequest = OpenUrlRequest(uri.toString(), runningFleet.secret)
                        val request = Json.encodeToString(openUrlRequest)
                        Logger.info("Sending `$request` via socket: $socket")
                        socket.outputStream.write(request.toByteArray(Charset.defaultCharset()))
                        socket.outputStream.flush()
                    }
                } catch (e: Throwable) {
                    Logger.info(e, startFleetIfRequiredFailureMessage)
                    isStartRequired = true
                }
            }
        }

        if (isStartRequired) {
            // The link is the only command-line argument.
            locals.run(fleet).start(listOf(uri.toString()))
        }
    }

    // Running Fleet instances leave a file named by their pid in the caches "proc" directory
    private fun LocalFeedItem.getRunning(): ProcData? {
        // For example, on Linux with XDG_CACHE_HOME unset this is ~/.cache/JetBrains/Fleet/proc.
        val proc = File(platformPath("Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", ""), "proc")
        // If the directory is missing, list returns null and the empty set means nothing is
        // running.
        val pids: Set<String> = proc.list()?.toSet() ?: emptySet()
        return ProcessHandle.allProcesses()
            .filter { pids.contains(it.pid().toString()) }
            .filter {
                val command = it.info().command().orElse("")
                Logger.info("Trying to match command: `$command` with install dir: `${installDir}`")
                // Requiring the install directory in the command keeps a live process of another
                // build from matching.
                command.contains(installDir)
            }
            .findFirst()
            .map { handle ->
                val f = File(proc, handle.pid().toString())
                val txt = f.readText()
                jsonx.decodeFromString<ProcData>(txt)
            }
            .orElse(null).also {
                Logger.info("Running Fleet is: `$it`")
            }
    }

}

/**
 * Builds the per-user Fleet directory. On macOS the env vars are ignored. On Windows and Linux the
 * env var is used when set and non-empty, and the subpath is appended only when non-empty. Any
 * other OS throws IllegalStateException.
 */
internal fun platformPath(
    macPath: String,
    winEnvVar: String,
    winSubPath: String,
    nixEnvVar: String,
    nixFallback: String,
    nixSubPath: String
): String {
    val userHome = System.getProperty("user.home")
    return if (OS.isMac) {
        "$userHome/Library/$macPath/JetBrains/Fleet"
    } else if (OS.isWindows) {
        var path = System.getenv(winEnvVar)
        if (path.isNullOrEmpty()) {
            // Example: with "LOCALAPPDATA" unset this gives userHome\AppData\Local; any name
            // without the LOCAL prefix maps to Roaming.
            path = (userHome + "\\AppData\\" + (if (winEnvVar.startsWith("LOCAL")) "Local" else "Roaming"))
        }
        "$path\\JetBrains\\Fleet".let { if (winSubPath.isEmpty()) it else "$it\\$winSubPath" }
    } else if (OS.isLinux) {
        var path = System.getenv(nixEnvVar)
        if (path.isNullOrEmpty()) {
            path = "$userHome/$nixFallback"
        }
        "$path/JetBrains/Fleet".let { if (nixSubPath.isEmpty()) it else "$it/$nixSubPath" }
    } else {
        error("Unknown OS")
    }
}
