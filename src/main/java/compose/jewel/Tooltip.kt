/*
 * Tooltip composables built on the foundation TooltipArea: RichTooltip wraps any content in a
 * rounded, lightly elevated Surface and provides a text style to everything inside, while
 * TextTooltip, TooltipArea and HotkeyTooltip all draw through RichTooltip.
 */
package compose.jewel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import compose.components.decorations.SecondaryText
import compose.navigation.Hotkey

import jewel.unit

/**
 * A tooltip container, intended for rich content.
 */
@Composable
fun RichTooltip(
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable BoxScope.() -> Unit,
) = CompositionLocalProvider(
    LocalTextStyle provides textStyle,
) {
    // Material Text reads LocalTextStyle by default, so text inside this Surface takes the
    // provided style without passing it.
    Surface(
        shape = RoundedCornerShape(2.dp),
        elevation = 0.5.unit,
    ) {
        TooltipRichBoxContent(content)()
    }
}

/**
 * A tooltip which contains only a text, no rich content.
 */
@Composable
fun TextTooltip(
    text: String,
    textStyle: TextStyle = MaterialTheme.typography.body1,
) {
    RichTooltip(textStyle) {
        // No style is passed here; RichTooltip supplies textStyle through LocalTextStyle.
        Text(text)
    }
}

/**
 * Opt-in is required because the foundation TooltipArea is experimental.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun TooltipArea(
    tooltipText: String,
    textStyle: TextStyle = MaterialTheme.typography.body1,
    content: @Composable () -> Unit,
) {
    // The named tooltip argument makes this call resolve to the imported foundation TooltipArea
    // rather than recursing into this function.
    TooltipArea(
        tooltip = {
            TextTooltip(tooltipText, textStyle)
        },
        content = content,
    )
}

/**
 * A tooltip intended for showing keyboard shortcuts.
 */
@Composable
fun HotkeyTooltip(
    tooltip: String?,
    vararg hotkeys: Hotkey,
) {
    RichTooltip {
        Row {
            // With a null tooltip only the hotkeys are shown.
            if (tooltip != null) {
                Text(
                    tooltip,
                    Modifier.alignByBaseline().padding(end = 1.unit),
                )
            }
            // Hotkeys are joined by their toString, so two hotkeys A and B give "A/B", and none
            // give an empty string; baseline alignment lines this text up with the tooltip text.
            SecondaryText(hotkeys.joinToString("/", transform = { it.toString() }), Modifier.alignByBaseline())
        }
    }
}
