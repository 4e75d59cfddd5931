/*
 * Tracks the disk space taken by old IDE builds, the download cache and leftover IDE directories,
 * and publishes it as one state flow. recalculateSize adds up the sizes of installed builds that
 * are not active, keeping a per-directory size cache and dropping cache entries whose directories
 * are gone. clearDownloadCache and removeLeftoverIDEDirs delete files and then update the same
 * flow. Each write to the flow uses a compare-and-set retry loop, so concurrent writers do not
 * overwrite each other's fields. A coroutine started at construction reports storage statistics
 * once the usage has stayed unchanged for 30 seconds and differs from the last reported value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.DiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import org.tinylog.kotlin.Logger

internal class ApplicationDiskUsageImpl(
    private val downloadManager: DownloadManager,
    private val statisticsManager: StatisticsManager,
    internal val settingsManager: SettingsManager,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : ApplicationDiskUsage {

    internal val _diskUsage: MutableStateFlow<DiskUsage> = MutableStateFlow(DiskUsage())

    override val diskUsage: StateFlow<DiskUsage> = _diskUsage.asStateFlow()

    init {
        // Report storage statistics once the disk usage has settled and actually changed
        launch {
            // Starting from the current value means that a settled value equal to the initial one
            // is never reported.
            var previousDiskUsage = diskUsage.value
            // Only values that stay unchanged for 30 seconds get through, so three updates within
            // ten seconds lead to at most one report.
            diskUsage.debounce(30_000L).collect {
                if (!coroutineContext.isActive) return@collect
                if (previousDiskUsage != it) {
                    submitStatistics(it)
                    previousDiskUsage = it
                }
            }
        }
    }

    // Sizes of non-active install directories, keyed by directory path
    private val myPrecalculatedSize = ConcurrentHashMap<String, Long>()

    suspend fun recalculateSize(entries: List<ApplicationManagerModelLocalEntry>) {
        runInterruptible(Dispatchers.IO) {
            Logger.info("Calculating occupied disk space")
            // Detected entries add nothing. For any other entry, only the installed items outside
            // the active install directory count: with three items, one active and the others 100
            // and 200 bytes, the entry adds 300.
            val totalSize = entries.fold(0L) { size, entry ->
                if (entry.isDetected) return@fold size

                val activeInstallDir = entry.localItem.installDir
                size + entry.installedItems.fold(0L) itemFold@{ oldSize, installedItem ->
                    val itemDir = installedItem.installDir
                    if (activeInstallDir == itemDir) return@itemFold oldSize
                    // A path is measured only once, and later calls reuse the cached size until
                    // the directory no longer exists.
                    oldSize + myPrecalculatedSize.computeIfAbsent(itemDir) {
                        getDirectoryInfo(File(itemDir)).size
                    }
                }
            }

            // This runs after summing, so the cached sizes of deleted directories are dropped
            // instead of piling up.
            deleteOutdatedKeys()
            Logger.info("Disk space used by old builds ${humanFileSize(totalSize, 1)}")

            // The loop retries if another writer changes the flow between the read and the set.
            // The download directory is measured again on each attempt.
            while (true) {
                val value = _diskUsage.value
                if (_diskUsage.compareAndSet(
                        value,
                        value.copy(
                            oldBuildsBytes = totalSize,
                            downloadCacheBytes = getDirectoryInfo(downloadManager.downloadDirectory).size
                        )
                    )
                ) break
            }
        }
    }

    override suspend fun clearDownloadCache() = withContext(Dispatchers.IO) {
        downloadManager.cleanupDownloadDirectory(all = true)
        // The cache counter is set to zero after cleanup, without measuring the directory again.
        while (true) {
            val value = _diskUsage.value
            if (_diskUsage.compareAndSet(
                    value,
                    value.copy(
                        downloadCacheBytes = 0L
                    )
                )
            ) break
        }
    }

    private fun deleteOutdatedKeys() {
        myPrecalculatedSize.keys.filter { !File(it).exists() }.forEach { myPrecalculatedSize.remove(it) }
    }

    suspend fun updateIDELeftoverSize(
        model: ApplicationManagerModel,
        osIntegrationManager: OSIntegrationManager
    ) {
        runInterruptible(Dispatchers.IO, IdeLeftoverSizeUpdate(model, this, osIntegrationManager))
    }

    override suspend fun removeLeftoverIDEDirs(
        oldConfigDirs: List<LeftoverIDEDirectoryInfo>,
    ): List<LeftoverIDEDirectoryInfo> = withContext(Dispatchers.IO) {
        var deletedSize = 0L
        // The filter keeps only the entries that failed, so the returned list holds the
        // directories still on disk.
        val result = oldConfigDirs.filter { leftoverIDEDirectoryInfo ->
            try {
                val success = leftoverIDEDirectoryInfo.directory.deleteRecursively()
                if (!success) {
                    Logger.error("Couldn't delete ${leftoverIDEDirectoryInfo.directory.absolutePath}")
                    return@filter true
                }

                // The size comes from the stored directory info, and a missing info counts as
                // zero.
                deletedSize += leftoverIDEDirectoryInfo.directoryInfo?.size ?: 0L

                while (true) {
                    val oldValue = _diskUsage.value
                    val value = oldValue.copy(
                        leftoverIDEDirectoryInfo = oldValue.leftoverIDEDirectoryInfo.filterNot {
                            it == leftoverIDEDirectoryInfo
                        }
                    )

                    if (_diskUsage.compareAndSet(oldValue, value)) {
                        break
                    }
                }

                return@filter false
            } catch (ioException: IOException) {
                Logger.error(ioException)
                return@filter true
            }
        }

        // The count is the number deleted: five inputs with two failures log three.
        statisticsManager.logger.log(
            Fus.Counters.IdeIntegration.deleteLeftoverDirectories,
            deletedSize,
            oldConfigDirs.size - result.size
        )
        
        return@withContext result
    }

    private fun submitStatistics(diskUsage: DiskUsage) {
        // The third component of DiskUsage is the list of leftover directories.
        val (_, _, leftoverInfo) = diskUsage
        
        val directoriesSize = leftoverInfo.fold(0L) { size, diskDirInfo ->
            size + (diskDirInfo.directoryInfo?.size ?: 0L)
        }

        // tools counts distinct application types and apps counts distinct applications, so two
        // leftovers of the same application give apps = 1.
        val tools = leftoverInfo.map { applicationDescriptor ->
            applicationDescriptor.application.applicationType
        }.toSet().size

        val apps = leftoverInfo.map { it.application }.toSet().size

        statisticsManager.logger.log(Fus.States.Storage.leftoverIDEDirectories, directoriesSize, tools, apps)
    }
}
