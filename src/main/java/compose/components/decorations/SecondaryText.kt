/*
 * Renders text through the Material Text composable with its color taken from SECONDARY_TEXT_COLOR
 * at the call site, passing every other argument straight through so callers style it like
 * ordinary Text.
 */
package compose.components.decorations

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import unnamed.SECONDARY_TEXT_COLOR

@Composable
fun SecondaryText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE
) {
    // Because the explicit color argument takes precedence over the style's color, any color set
    // in a caller's style is ignored here.
    Text(
        text = text,
        modifier = modifier,
        color = SECONDARY_TEXT_COLOR.current,
        textAlign = textAlign,
        overflow = overflow,
        maxLines = maxLines,
        style = style
    )
}
