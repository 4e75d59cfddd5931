/*
 * Callback that hides a dialog by setting its shared visibility state to false.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums

internal class KitchenSinkCloseDialog(
    private val dialogVisibleState: MutableState<Boolean>
) : (FusEnums.UIGenerator) -> Unit {
    /**
     * The generator argument is ignored.
     */
    override fun invoke(generator: FusEnums.UIGenerator) {
        dialogVisibleState.value = false
    }
}
