/*
 * Callback that, when invoked, resets the held browse-space-projects value to null.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class ClearBrowseSpaceProjectsAction(
    private val browseSpaceProjectsStateDelegate: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        browseSpaceProjectsStateDelegate.value = null
    }
}
