package compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import jewel.unit

@Composable
private fun ToolsGroupSpacer() {
  // Vertical gap between tool groups, 4.5 units tall.
  Spacer(Modifier.height(4.5.unit))
}

@Composable
public fun Tool(
  title: String,
  modifier: Modifier = Modifier,
  icon: (@Composable (size: Dp) -> Unit)? = null,
  titleDescription: String? = null,
  isNew: Boolean = false,
  isSelected: Boolean = false,
  isDraggable: Boolean = false,
  onClick: (() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
) {
  // Hover state lives here but LargeItem receives the state object, so it can update it; reading
  // isHovered.value below then recomposes Tool to show or hide the drag grip.
  val isHovered = remember { mutableStateOf(false) }

  LargeItem(
    title = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        ItemTitle(
          title = title,
          titleDescription = titleDescription,
        )
        // The "new" label follows the title with a 1-unit gap only when isNew is set.
        if (isNew) {
          Spacer(Modifier.width(1.unit))
          NewLabel()
        }
      }
    },
    modifier = modifier.testTag(title),
    onClick = onClick,
    isSelected = isSelected,
    isHovered = isHovered,
    startSlot = icon,
    // Drag grip is only shown for draggable tools while hovered or selected
    startSlotExtension =
      if (isDraggable && (isHovered.value || isSelected)) {
        {
          Icon(
            resource = "tree/dragNDropGrip.svg",
            contentDescription = "Drag and drop",
            modifier = Modifier.width(4.unit).height(5.unit),
            colorFilter = ColorFilter.tint(LocalColorScheme.current.onSurface),
          )
        }
      } else {
        // With no extension passed, non-draggable tools, and idle draggable ones, get no grip slot
        // at all.
        null
      },
    endSlot = action,
    description = description,
  )
}
