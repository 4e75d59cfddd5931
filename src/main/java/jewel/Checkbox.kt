/*
 * Builds a labeled checkbox in which the whole row handles toggling: the row's toggleable modifier
 * calls onCheckedChange with the flipped value, and the hand cursor shows only while enabled.
 */
package jewel

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import compose.jewel.cursor

/**
 * A checkbox with its label; a click on either toggles it.
 */
@Composable
fun Checkbox(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Row(
        modifier
            .toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange)
            .cursor(PointerIcon.Hand, enabled),
        verticalAlignment = Alignment.Top,
    ) {
        // A null onCheckedChange makes the Material checkbox display-only, so clicks on it reach
        // the row's toggleable and are handled once.
        androidx.compose.material.Checkbox(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.size(2.unit),
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = MaterialTheme.colors.primary),
        )
        // 1 unit is an 8 dp gap between box and label.
        Spacer(Modifier.width(1.unit))
        Label(label, enabled = enabled)
    }
}
