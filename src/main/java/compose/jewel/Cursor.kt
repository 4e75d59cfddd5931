package compose.jewel

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon

/**
 * Shows [icon] on hover while [enabled], the default pointer otherwise.
 */
fun Modifier.cursor(icon: PointerIcon, enabled: Boolean = true): Modifier =
    pointerHoverIcon(if (enabled) icon else PointerIcon.Default)
