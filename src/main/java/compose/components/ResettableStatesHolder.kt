/*
 * Keeps one resettable Boolean state per project, each created with initial false and the holder's
 * openingStateDuration as its delay. The list pass registers states for every project up front,
 * and getOrPut covers projects that appear later.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.datamodel.project.Project
import com.jetbrains.toolbox.datamodel.project.ProjectsModel

import compose.components.decorations.rememberResettableState

import kotlinx.coroutines.CoroutineScope

class ResettableStatesHolder(
    private val coroutineScope: CoroutineScope,
    private val openingStateDuration: Long
) {
    /**
     * The map is keyed by project.key(), while each state itself is remembered under
     * project.openingKey().
     */
    private val resettableStates =
        mutableMapOf<String, MutableState<Boolean>>()

    @Composable
    fun rememberResettableListState(projectsModel: ProjectsModel) {
        // If two projects share a key(), associate keeps the state of the later one.
        val initialValue = projectsModel.all().associate { project ->
            Pair(
                project.key(),
                rememberResettableState(
                    key = project.openingKey(),
                    initial = false,
                    delayMillis = openingStateDuration,
                    coroutineScope = coroutineScope
                )
            )
        }
        // The states are registered only on the first composition
        remember {
            // Projects added after the first composition are not registered here, so getOrPut adds
            // them.
            resettableStates.putAll(initialValue)
        }
    }

    @Composable
    fun getOrPut(
        project: Project,
        scope: CoroutineScope
    ) = resettableStates.getOrPut(project.key()) {
        // This runs only for a key not yet in the map, and it uses the caller's scope rather than
        // the holder's.
        rememberResettableState(
            key = project.openingKey(),
            initial = false,
            delayMillis = openingStateDuration,
            coroutineScope = scope
        )
    }
}
