package jewel

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

/**
 * [Text] which color is conditional to [enabled] default [ContentColor].
 * @param modifier Optional [Modifier] for this composable.
 * @param enabled If not enabled then label color will be reduced to disabled level.
 */
@Composable
fun Label(
  text: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true
) = Label(AnnotatedString(text), modifier, enabled)

/**
 * [Text] which color is conditional to [enabled] default [ContentColor].
 * @param modifier Optional [Modifier] for this composable.
 * @param enabled If not enabled then label color will be reduced to disabled level.
 * @param inlineContent Inline content referenced by [text].
 */
@Composable
fun Label(
  text: AnnotatedString,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  inlineContent: Map<String, InlineTextContent> = emptyMap()
) {
  // Only the alpha is lowered when disabled, so the label keeps the hue of the surrounding content
  // color and just fades to the theme's disabled level.
  val color = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(ContentAlpha.disabled)

  // Style is always body1; callers cannot pass a style, so typography changes must go through the
  // theme or the modifier.
  Text(
    text = text,
    modifier = modifier,
    color = color,
    style = MaterialTheme.typography.body1,
    inlineContent = inlineContent
  )
}
