package compose.components

import androidx.compose.runtime.Composable

/**
 * One row of LazyColumnWithKeyboardNavigation: a header (drawn as a sticky header, never selected)
 * or an item that [onEnter] opens when it is selected and Enter is pressed.
 */
class ListItem(
    val key: String,
    val isHeader: Boolean = false,
    val onEnter: () -> Unit = {},
    val content: @Composable (selected: Boolean) -> Unit,
)
