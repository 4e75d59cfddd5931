/*
 * Acts as a (Theme) -> Unit callback that stores each theme it is given in the wrapped Compose
 * state.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.Theme

internal class ThemeSelectionHandler(val selectedDelegate: MutableState<Theme>) : Function1<Theme, Unit> {
    override operator fun invoke(theme: Theme) {
        // Composables that read this state recompose after the write.
        selectedDelegate.value = theme
    }
}
