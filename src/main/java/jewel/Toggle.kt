/*
 * Shows a Material switch whose checked thumb takes the theme's primary colour. The enabled flag
 * goes both to the switch and to the hand-cursor modifier, so the two always agree.
 */
package jewel

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Switch
import androidx.compose.material.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import compose.jewel.cursor

/**
 * An on/off switch showing [checked]; it only reports clicks through [onCheckedChange].
 */
@Composable
fun Toggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The switch is drawn from checked alone, so it moves only when the caller passes back the
    // value it got from onCheckedChange.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier.cursor(PointerIcon.Hand, enabled),
        enabled = enabled,
        colors = SwitchDefaults.colors(checkedThumbColor = MaterialTheme.colors.primary),
    )
}
