package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * A convenience wrapper around the [Link] composable that omits the URL parameter, so the user has
 * to always specify an [onClick] callback.
 */
@Composable
public fun LinkButton(
  text: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  external: Boolean = false
) {
  // The url is always null, so external defaults to false here; remember reuses the wrapper until
  // onClick changes.
  Link(text, modifier, null, remember(onClick) { { onClick() } }, enabled, external = external)
}
