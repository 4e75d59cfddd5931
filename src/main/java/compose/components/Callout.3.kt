package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import jewel.darkTheme
import jewel.getUnit

/**
 * Callout with an optional banner and header, a content area and a row of buttons.
 *
 * @param onDismissRequest A function which is called when the callout should be dismissed.
 * @param calloutAlignment Alignment of the callout with respect to the target.
 * @param arrowAlignment Alignment of the arrow with respect to the callout.
 * @param offset Offset of the callout position.
 * @param banner Optional banner shown above everything else.
 * @param header Optional header, shown in bold.
 * @param buttons Buttons shown in a row below the content.
 * @param content Main content of the callout.
 */
@Composable
fun Callout(
    onDismissRequest: () -> Unit,
    calloutAlignment: CalloutAlignment = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    banner: (@Composable () -> Unit)? = null,
    header: (@Composable RowScope.() -> Unit)? = null,
    buttons: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // Arguments go by position, with onDismissRequest last rather than first as in this signature.
    Callout(calloutAlignment, arrowAlignment, offset, onDismissRequest) {
        Column {
            if (banner != null) {
                // The gap below the banner exists only when a banner is given.
                Box(Modifier.padding(bottom = getUnit(1.5)).fillMaxWidth()) {
                    banner()
                }
            }
            if (header != null) {
                // Copying the current style keeps its other attributes and only makes the header
                // bold. The color always comes from darkTheme, whatever theme is active, and
                // applies only to the header.
                CompositionLocalProvider(
                    LocalTextStyle provides LocalTextStyle.current.copy(fontWeight = FontWeight.Bold),
                    LocalContentColor provides darkTheme.onSurface,
                ) {
                    // The Row supplies the RowScope receiver that header needs.
                    Row {
                        header()
                    }
                }
            }
            content()
            // This top gap is always added, even when buttons emits nothing.
            Row(Modifier.padding(top = getUnit(1.5))) {
                buttons()
            }
        }
    }
}
