/*
 * Finds directories left behind by IDE versions that are no longer installed, and publishes them
 * with their size and timestamp details into the shared disk-usage state. On invocation it
 * collects old paths that match the remote items' directory patterns. It drops config directories
 * still used by installed, non-detected tools, then merges entries that share a directory. Each
 * directory reuses the earlier scan when unchanged or is rescanned, and is kept only when no
 * installed application claims it and it is older than the grace period.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application.Companion.toApplication

import java.io.File
import java.time.Instant

import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

internal class IdeLeftoverSizeUpdate(
    private val model: ApplicationManagerModel,
    private val applicationDiskUsage: ApplicationDiskUsageImpl,
    private val osIntegrationManager: OSIntegrationManager
): () -> Unit {

    /**
     * Returns before touching state when no remote item has directory patterns, so the previously
     * published leftover list stays as it was.
     */
    override fun invoke() {
        val remotes = model.remoteEntries.map { it.rootItem }
        if (remotes.mapNotNull { it.intelliJPlatform }.flatMap { it.directoryPatterns }.isEmpty()) {
            Logger.debug("No patterns to search for leftover IDE directories")
            return
        }

        Logger.debug("Searching for leftover IDE directories")

        val locals = model.localEntries
        // A directory is dropped later if any application mapped to it equals one of these
        // installed applications.
        val ideIds = locals.flatMap { it.installedItems }
            .map { it.feedItem.toApplication() }
            .toSet()
        // Config directories still in use by installed, non-detected tools
        val ignored = locals.flatMap { it.installedItems }.filterNot { it.isDetected }
            .flatMap { it.feedItem.intelliJPlatform?.defaultConfigDirectories?.let { cfg ->
                listOf(cfg.system, cfg.config, cfg.logs, cfg.plugins)
            } ?: listOf() }
            .map { File(it.expandEnvironmentVariables()).absolutePath }
            .toSet()

        val oldDirectories = remotes
            .filterNot { it.applicationType == "AndroidStudio" }
            .flatMap { item -> item.intelliJPlatform?.let {
                // Each version/file pair becomes an entry with no directory info yet, labelled
                // with the remote item's application at that version.
                osIntegrationManager.getOldPaths(it.directoryPatterns).map { (version, file) ->
                    LeftoverIDEDirectoryInfo(
                        file,
                        null,
                        item.toApplication().copy(version = version)
                    )
                }
            } ?: listOf() }
            .filterNot { it.directory.absolutePath in ignored }

        // Directories modified after this point are considered still in use
        val gracePeriod = Instant.now().minusMillis(applicationDiskUsage.settingsManager.settings.value.internal.leftoverGracePeriodDuration)
        // Several versions can resolve to the same directory, so results are built once per
        // distinct directory, gathering all of its applications.
        val leftoverInfo = oldDirectories
            .map { info -> info.directory }.toSet()
            .mapNotNull { dir ->
                val applications = oldDirectories
                    .filter { it.directory == dir }
                    .map { it.application }
                    .toSortedSet(
                        LeftoverIDEDirectoryInfo.Companion.Application.COMPARATOR
                    )

                if (applications.any { it in ideIds }) {
                    return@mapNotNull null
                }

                val existingInfo =
                    applicationDiskUsage.diskUsage.value.leftoverIDEDirectoryInfo.find { it.directory == dir }?.directoryInfo
                // The cached info is reused only if its timestamp is at least the directory's
                // current one. For example, cached 1000 and on disk 900 reuses it, while on disk
                // 1100 rescans.
                val dirInfo =
                    if (existingInfo != null && existingInfo.lastModified.toEpochMilli() >= dir.lastModified()) {
                        Logger.debug("Not scanning the leftover IDE directory ${dir.absolutePath} since it appears unchanged")
                        existingInfo
                    } else {
                        Logger.debug("Scanning the leftover IDE directory ${dir.absolutePath}")
                        getDirectoryInfo(dir)
                    }

                if (dirInfo.lastModified >= gracePeriod) {
                    Logger.debug("Ignoring recently modified leftover IDE directory ${dir.absolutePath}: $dirInfo")
                    return@mapNotNull null
                }

                // The set is never empty, since each directory came from at least one entry. The
                // shortest display name wins, and ties go to the first in comparator order.
                val parsedInfo = applications.minByOrNull { it.displayName.length }!!

                Logger.debug("Recognizing stale leftover IDE directory ${dir.absolutePath} for ${parsedInfo.displayName}: $dirInfo")

                LeftoverIDEDirectoryInfo(dir, dirInfo, parsedInfo)
            }

        // Only the leftover list is replaced; the other disk-usage fields are kept.
        applicationDiskUsage._diskUsage.update {
            it.copy(
                leftoverIDEDirectoryInfo = leftoverInfo
            )
        }
    }

}
