package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import unnamed.LINK_HOVER_COLOR

/**
 * A link that uses [LINK_HOVER_COLOR] while hovered. It is shown as external by default when a
 * non-empty [url] is given.
 */
@Composable
public fun Link(
  text: String,
  modifier: Modifier = Modifier,
  url: String? = null,
  onClick: () -> Unit = {},
  enabled: Boolean = true,
  leadingIcon: ImageVector? = null,
  leadingIconSize: Dp? = null,
  leadingIconModifier: Modifier = Modifier,
  external: Boolean = !url.isNullOrEmpty()
) {
  // The hover color is read from the composition local at this call site.
  jewel.Link(
      text,
      modifier, url, onClick, enabled, leadingIcon, leadingIconSize, leadingIconModifier, external,
      hoverColor = LINK_HOVER_COLOR.current
  )
}
