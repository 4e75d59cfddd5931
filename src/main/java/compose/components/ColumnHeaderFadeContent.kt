/*
 * Shows optional caller content inside a Row that is padded at its end by APP_HORIZONTAL_PADDING,
 * starts children at the left and aligns them to the top. It is invoked with an
 * AnimatedVisibilityScope, which becomes the receiver for the body.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import unnamed.APP_HORIZONTAL_PADDING

private class ColumnHeaderFadeContent(
    private val customContent: (@Composable () -> Unit)?
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        with(scope) {
            Row(
                modifier = Modifier.padding(end = APP_HORIZONTAL_PADDING),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // When customContent is null, nothing is drawn inside, but the padded empty Row is
                // still laid out.
                customContent?.invoke()
            }
        }
    }
}
