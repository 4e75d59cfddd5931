/*
 * Confirms the delete-all prompt: it records a usage-statistics event, logs every directory path,
 * starts the removal as a job in the disk-usage manager's coroutine scope and closes the prompt.
 * The removal runs asynchronously, and the job logs any failures it reports as a warning.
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
import com.jetbrains.toolbox.fus.FusFieldDescriptions

internal class DeleteAllLeftoverDirectoriesAction(private val statisticsManager: StatisticsManager, private val leftoverIDEDirectoryInfos: List<LeftoverIDEDirectoryInfo>, private val diskUsageManager: ApplicationDiskUsage, private val confirmDeleteAllState: MutableState<Boolean>) : (FusEnums.UIGenerator) -> Unit {
  override fun invoke(generator: FusEnums.UIGenerator) {
    // DeleteAllUiLogger fills the event, marking it as a mouse-driven delete of all directories,
    // whatever generator value was passed in.
    statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories, DeleteAllUiLogger)
    Logger.info("Deleting leftover IDE directories ${leftoverIDEDirectoryInfos.joinToString(", ") { info -> info.directory.path }}")
    diskUsageManager.launch(block = DeleteLeftoverDirectoriesJob(diskUsageManager, leftoverIDEDirectoryInfos))
    // The flag is reset right after launch returns, so the prompt closes without waiting for the
    // removal to finish.
    confirmDeleteAllState.value = false
  }
}

/**
 * Fills the usage-statistics event for deleting all leftover directories, recorded as a mouse-driven
 * delete.
 */
private object DeleteAllUiLogger : (FusFieldDescriptions.UILeftoverDirectories) -> Unit {
  override fun invoke(fields: FusFieldDescriptions.UILeftoverDirectories) {
    fields.action = FusEnums.UIAction.DELETE
    fields.generator = FusEnums.UIGenerator.MOUSE
    // Setting all to true sets this event apart from the per-application one, which sets tool and
    // version instead.
    fields.all = true
  }
}

