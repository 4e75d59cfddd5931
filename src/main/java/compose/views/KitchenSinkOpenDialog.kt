/*
 * Callback that shows a dialog by setting its shared visibility state to true.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class KitchenSinkOpenDialog(private val dialogVisibleState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        dialogVisibleState.value = true
    }
}
