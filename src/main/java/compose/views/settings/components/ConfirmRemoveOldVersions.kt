/*
 * Confirms removal of old versions: it closes the dialog, then starts a coroutine on
 * applicationManager that purges old versions and sets removingState to true for the duration of
 * the purge.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.launch

internal class ConfirmRemoveOldVersions(
    private val applicationManager: ApplicationManager,
    private val dialogState: MutableState<Boolean>,
    private val removingState: MutableState<Boolean>,
) : (FusEnums.UIGenerator) -> Unit {
    override fun invoke(generator: FusEnums.UIGenerator) {
        // The dialog flag is cleared before the purge is launched, so the dialog closes without
        // waiting for removal.
        dialogState.value = false
        applicationManager.run {
            // launch is called with applicationManager as receiver, so the coroutine runs in its
            // scope.
            launch {
                removingState.value = true
                applicationManager.purgeOldVersions(false)
                removingState.value = false
            }
        }
    }
}
