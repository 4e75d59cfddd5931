/*
 * Renders a Toggle whose checked state is the fixed value and passes every user change to
 * onChange. The shown state changes only when an instance is built with a new value.
 */
package compose.components.form

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.Toggle

@Suppress("FunctionName")
internal class BooleanPreferenceToggle(
    private val value: Boolean,
    private val onChange: (Boolean) -> Unit,
    private val toggleModifier: Modifier,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Toggle(
            checked = value,
            onCheckedChange = onChange,
            modifier = toggleModifier,
        )
    }
}
