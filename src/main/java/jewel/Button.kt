/*
 * Draws compact desktop-style buttons on top of Material components, with every variant sharing
 * the same padding, minimum height, zero elevation and a hand hover cursor. The text-only Button
 * composable reads its primary, text and danger flags to pick a Material Button, TextButton or
 * OutlinedButton and a fallback colour set. ButtonWithContent takes caller-supplied row content
 * instead of a string and always renders a Material Button with an outlined-style border. Colours
 * and borders come from the current MaterialTheme, so both composables must run inside one.
 */
package jewel

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonColors
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonElevation
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import compose.jewel.cursor

/**
 * Default content padding for both composables: 2 units horizontally and none vertically, so the
 * button's height comes mostly from minHeight.
 */
private val ButtonPaddingValues = PaddingValues(
    horizontal = 2.unit,
    vertical = 0.unit
)

/**
 * Renders textContent in contentStyle inside one of three Material buttons, chosen by the flags.
 * By default, elevation is zero in every state, so no variant casts a shadow unless the caller
 * passes its own. A non-null colors argument always replaces the flag-based colours, so danger
 * then has no effect.
 */
@Composable
fun Button(
    textContent: String,
    onClick: () -> Unit,
    modifier: Modifier =
        Modifier,
    shape: CornerBasedShape =
        MaterialTheme.shapes.small,
    minHeight: Dp =
        3.unit,
    contentPadding: PaddingValues =
        ButtonPaddingValues,
    contentStyle: TextStyle =
        MaterialTheme.typography.body2,
    elevation: ButtonElevation? =
        ButtonDefaults.elevation(
        0.dp,
        0.dp,
        0.dp,
        0.dp,
        0.dp
    ),
    enabled: Boolean =
        true,
    primary: Boolean =
        false,
    text: Boolean =
        false,
    danger: Boolean =
        false,
    colors: ButtonColors? =
        null
) {
    // Branches are checked in order, so primary beats text. For example, primary = true, text =
    // true, danger = true gives a filled Button with ButtonDefaults.buttonColors(), and both text
    // and danger are ignored.
    when {
        primary -> {
            // The hover icon is the hand only while enabled; a disabled button shows the default
            // pointer.
            Button(
                onClick = onClick,
                modifier = modifier
                    .heightIn(
                        min =
                            minHeight
                    )
                    .pointerHoverIcon(
                        if (enabled)
                            PointerIcon.Hand
                        else
                            PointerIcon.Default
                    ),
                enabled = enabled,
                elevation = elevation,
                shape = shape,
                colors = colors
                    ?: ButtonDefaults.buttonColors(),
                contentPadding =
                    contentPadding
            ) {
                Text(
                    text = textContent,
                    style = contentStyle
                )
            }
        }
        // Reached only when primary is false. With danger set and no colors given, only the
        // content colour changes to the theme's onError; the background keeps the TextButton
        // default.
        text -> {
            TextButton(
                onClick = onClick,
                modifier = modifier
                    .heightIn(
                        min =
                            minHeight
                    )
                    .pointerHoverIcon(
                        if (enabled)
                            PointerIcon.Hand
                        else
                            PointerIcon.Default
                    ),
                enabled = enabled,
                elevation = elevation,
                shape = shape,
                colors = colors
                    ?: if (danger)
                        ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colors.onError
                        )
                    else
                        ButtonDefaults.textButtonColors(),
                contentPadding = contentPadding
            ) {
                Text(
                    text = textContent,
                    style = contentStyle
                )
            }
        }
        else -> {
            // Fallback when both primary and text are false. A 1dp border uses one fixed colour
            // for light themes and another for dark ones. Non-danger content takes onSurface
            // instead of the outlined default.
            OutlinedButton(
                onClick = onClick,
                modifier = modifier
                    .heightIn(
                        min =
                            minHeight
                    )
                    .pointerHoverIcon(
                        if (enabled) PointerIcon.Hand else PointerIcon
                            .Default
                    ),
                enabled = enabled,
                elevation = elevation,
                shape = shape,
                border =
                    BorderStroke(
                        1.dp,
                        if (MaterialTheme.colors.isLight)
                            Color(0xFFB8D1E5)
                        else
                            Color(0xFF585D5E)
                    ),
                colors = colors
                    ?: if (danger)
                        ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colors.onError
                        )
                    else
                        ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colors.onSurface
                        ),
                contentPadding =
                    contentPadding
            ) {
                Text(
                    text = textContent,
                    style = contentStyle
                )
            }
        }
    }
}

/**
 * Variant for arbitrary content such as icons plus text. It has no primary, text or danger flags,
 * so its look changes only through colors, shape, elevation and padding.
 */
@Composable
fun ButtonWithContent(
    onClick: () -> Unit,
    modifier: Modifier =
        Modifier,
    shape: CornerBasedShape =
        MaterialTheme.shapes.small,
    minHeight: Dp =
        3.unit,
    contentPadding: PaddingValues =
        ButtonPaddingValues,
    elevation: ButtonElevation? =
        ButtonDefaults.elevation(
        0.dp,
        0.dp,
        0.dp,
        0.dp,
        0.dp
    ),
    enabled: Boolean =
        true,
    colors: ButtonColors? =
        null,
    content: @Composable RowScope.() -> Unit
) {
    // This call resolves to the Material Button because it passes a content lambda rather than
    // textContent. It combines the filled Button with outlined colours and the same
    // theme-dependent 1dp border. The cursor modifier receives enabled alongside the hand icon.
    Button(
        onClick = onClick,
        modifier = modifier
            .heightIn(
                min =
                    minHeight
            )
            .cursor(
                PointerIcon.Hand, enabled
            ),
        enabled = enabled,
        elevation = elevation,
        shape = shape,
        border =
            BorderStroke(
                1.dp,
                if (MaterialTheme.colors.isLight)
                    Color(0xFFB8D1E5)
                else
                    Color(0xFF585D5E)
            ),
        colors = colors
            ?: ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colors.onSurface
            ),
        contentPadding =
            contentPadding,
        content = content
    )
}
