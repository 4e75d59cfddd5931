/*
 * Draws the items as a joined run of buttons acting as a single-choice control. A button is marked
 * primary when its item's value equals selected. A click only reports that item's value through
 * onChange, so the caller must pass the new value back in as selected.
 */
package compose.jewel

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import jewel.Button

@Composable
fun <T> ToggleButtonGroup(
    selected: T,
    values: List<ToggleButtonItem<T>>,
    onChange: (T) -> Unit
) {
    values.forEachIndexed { index, value ->
        val shape = when (index) {
            0 -> MaterialTheme.shapes.small.copy(
                topEnd = ZeroCornerSize,
                bottomEnd = ZeroCornerSize
            )
            values.lastIndex -> MaterialTheme.shapes.small.copy(
                topStart = ZeroCornerSize,
                bottomStart = ZeroCornerSize
            )
            else -> RoundedCornerShape(0.dp)
        }
        // Equality uses ==, so duplicate values mark several buttons selected.
        val isSelected = selected == value.value
        // For example, item 2 moves left by two border widths.
        Button(
            value.text,
            { onChange(value.value) },
            // Shift each button left so adjacent borders overlap; the selected one is drawn on top
            Modifier
                .offset(x = ButtonDefaults.OutlinedBorderSize * -index, y = 0.dp)
                .zIndex(if (isSelected) 1f else 0f),
            shape,
            primary = isSelected
        )
    }
}
