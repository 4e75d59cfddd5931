package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import jewel.Toggle
import jewel.unit

/**
 * A view containing a row with a toggle switch.
 */
@Composable
fun RowScope.RowWithToggle() {
    // Both toggles read one state, so the disabled one mirrors every change made through the
    // enabled one.
    Row(
        horizontalArrangement = Arrangement.spacedBy(space = 2.unit),
        verticalAlignment = Alignment.Top
    ) {
        // A Toggle composable bound to a remembered boolean state
        val toggleState = remember { mutableStateOf(false) }
        // Keying the handler on the state keeps the same lambda across recompositions.
        Toggle(
            checked = toggleState.value,
            onCheckedChange = remember(toggleState) { { toggleState.value = it } }
        )

        // A "disabled" toggle, with a no-op `onToggle` handler
        Toggle(checked = toggleState.value, onCheckedChange = {}, enabled = false)
    }
}
