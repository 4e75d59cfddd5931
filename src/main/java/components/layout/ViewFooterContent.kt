/*
 * Draws a footer as a column that calls ViewDelimiter with zero padding and then places the
 * caller's content in a row beneath it, aligned to the top start.
 */
package components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ViewFooterContent(
    modifier: Modifier,
    content: @Composable () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewDelimiter(PaddingValues(0.dp))
        // The caller's modifier is applied only to this inner row, so any size or padding it sets
        // leaves the delimiter above untouched.
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            content()
        }
    }
}
