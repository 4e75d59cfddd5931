/*
 * Shows a three-option toggle group for the Light, System and Dark themes, with Light selected at
 * first. The selection lives in remembered state, and that same state object is handed to the
 * selection handler.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.Theme
import compose.jewel.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

@Composable
fun RowScope.ThemeToggleGroup() {
    val selectedState = remember { mutableStateOf(Theme.Light) }
    // Reading value here makes this composable recompose when the selection changes.
    val selected = selectedState.value

    val items = listOf(
        ToggleButtonItem(Theme.Light, "Light"),
        ToggleButtonItem(Theme.System, "System"),
        ToggleButtonItem(Theme.Dark, "Dark"),
    )

    // Keying on selectedState keeps the same handler across recompositions as long as the state
    // object is unchanged.
    val onSelected = remember(selectedState) { ThemeSelectionHandler(selectedState) }
    ToggleButtonGroup(selected, items, onSelected)
}
