/*
 * Callback that hides a dialog by setting the visibility state it was given to false.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums

internal class KitchenSinkDismissDialog(private val dialogVisibleState: MutableState<Boolean>): (FusEnums.UIGenerator) -> Unit {
    /**
     * Ignores the generator, so every value dismisses alike.
     */
    override fun invoke(generator: FusEnums.UIGenerator) {
        dialogVisibleState.value = false
    }
}
