/*
 * Mouse click handler that opens a local project. It marks the row as opening, then passes the
 * project to openProject along with the statistics and application managers, the coroutine scope
 * and the launch callback.
 */
package compose.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope

class ProjectsListOpenClick(
    private val project: LocalProject,
    private val openingState: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val scope: CoroutineScope,
    private val onProjectLaunched: () -> Unit
) : () -> Unit {

    override fun invoke() {
        // This handler sets the flag but never resets it to false.
        openingState.value = true
        openProject(
            statisticsManager,
            applicationManager,
            scope,
            onProjectLaunched,
            project,
            FusEnums.UIGenerator.MOUSE
        )
    }
}
