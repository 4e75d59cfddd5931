package compose.components.decorations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import jewel.unit

/**
 * This function is used to make a component alignable by baseline.
 *
 * By default, baseline-aligned elements are those that are [BasicTextField], [Text] or directly containing these elements.
 *
 * If you need to make a custom component baseline-aligned, just place it inside this function to do so.
 *
 *
 * @param textStyle the style of the [Text] component used to define the baseline position.
 * @param content the content of the component.
 */
@Composable
fun RowScope.AlignableByBaseline(
    textStyle: TextStyle = LocalTextStyle.current,
    content: @Composable () -> Unit
) {
    // The outer Row takes part in the parent RowScope's baseline alignment, so its baseline comes
    // from the first text child it measures.
    Row(
        modifier = Modifier.alignByBaseline(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Content is placed first at the top, so a baseline from its text lines up with the
        // trailing Text's.
        content()
        // A zero-width space in the given style supplies a baseline when content has none, without
        // taking horizontal room; placed after content so content's own baseline is used first.
        Text(
            text = " ",
            modifier = Modifier.width(0.unit),
            style = textStyle
        )
    }
}
