/*
 * Closes a dialog when invoked with a UI generator value, by setting the shared visibility flag to
 * false.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums

internal class DismissDialog(
    private val dialogState: MutableState<Boolean>
) : (FusEnums.UIGenerator) -> Unit {
    override fun invoke(generator: FusEnums.UIGenerator) {
        dialogState.value = false
    }
}
