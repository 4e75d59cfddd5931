/*
 * Performs a confirmed deletion for one application: it logs a statistics event tagged with that
 * application, logs the paths, launches DeleteLeftoverDirectoriesJob in the disk-usage manager's
 * scope and clears the per-application prompt state. The delete-all action uses the same job; the
 * job waits for the manager's removal and logs a warning with the path of each entry that the
 * manager reports as failed.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlin.io.path.pathString
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlinx.coroutines.CoroutineScope

internal class DeleteLeftoverDirectoriesAction(private val statisticsManager: StatisticsManager, private val infos: List<LeftoverIDEDirectoryInfo>, private val diskUsageManager: ApplicationDiskUsage, private val application: LeftoverIDEDirectoryInfo.Companion.Application, private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>) : (FusEnums.UIGenerator) -> Unit {
  override fun invoke(generator: FusEnums.UIGenerator) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories, LeftoverDirectoriesFusLogger(application))
    Logger.info("Deleting leftover IDE directories ${infos.joinToString(", ") { info -> info.directory.path }}")
    diskUsageManager.launch(block = DeleteLeftoverDirectoriesJob(diskUsageManager, infos))
    // launch returns at once, so the state is cleared to null while the directories may still be
    // in the middle of removal.
    confirmDeleteState.value = null
  }
}

/**
 * Removes the directories in the disk-usage manager's scope and logs those that could not be removed.
 */
internal class DeleteLeftoverDirectoriesJob(
  private val diskUsageManager: ApplicationDiskUsage,
  private val infos: List<LeftoverIDEDirectoryInfo>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The result is the list of entries that could not be removed; when it is empty, nothing is
    // logged.
    val failed = diskUsageManager.removeLeftoverIDEDirs(infos)
    if (failed.isNotEmpty()) Logger.warn("Could not delete leftover IDE directories ${failed.joinToString(", ") { it.directory.path }}")
  }
}
