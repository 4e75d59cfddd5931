/*
 * Draws a section header row with three parts: a fixed-width slot for an expand/collapse arrow, a
 * title that fills the remaining width, and optional trailing content that fades in and out. The
 * String overload wraps the title in Text and hands off to the slot-based overload. That overload
 * sets the content color, alpha and text style for everything inside the row. When clickable, the
 * whole row acts as a button with a hand cursor, and an arrow appears whose rotation follows the
 * expanded flag.
 */
package compose.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import compose.components.decorations.FastFadeInOut
import compose.jewel.cursor
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Expand
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

@Composable
fun ColumnHeader(
    title: String,
    modifier: Modifier = Modifier,
    titleColor: Color = SECONDARY_TEXT_COLOR.current,
    titleStyle: TextStyle = MaterialTheme.typography.subtitle2,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = PaddingValues(0.unit, 1.unit),
    onClick: () -> Unit = {},
    customContent: (@Composable () -> Unit)? = null
) {
    // Every argument is forwarded unchanged, so both overloads share the same defaults and
    // behaviour.
    ColumnHeader(
        modifier = modifier,
        titleColor = titleColor,
        titleStyle = titleStyle,
        clickable = clickable,
        expanded = expanded,
        paddingValues = paddingValues,
        onClick = onClick,
        customContent = customContent
    ) {
        // Text is given no color or style here, so it takes them from the composition locals set
        // in the other overload.
        Text(title)
    }
}

@Composable
fun ColumnHeader(
    modifier: Modifier = Modifier,
    titleColor: Color = SECONDARY_TEXT_COLOR.current,
    titleStyle: TextStyle = MaterialTheme.typography.subtitle2,
    clickable: Boolean = false,
    expanded: Boolean = true,
    paddingValues: PaddingValues = PaddingValues(0.unit, 1.unit),
    onClick: () -> Unit = {},
    customContent: (@Composable () -> Unit)? = null,
    titleContent: @Composable () -> Unit,
) {
    // The alpha is provided separately from the color so that Material content keeps a translucent
    // title color's transparency instead of using the theme's default alpha.
    CompositionLocalProvider(
        LocalContentColor provides titleColor,
        LocalContentAlpha provides titleColor.alpha,
        LocalTextStyle provides titleStyle
    ) {
        // Padding is applied after clickable, so the padded area also responds to clicks. With
        // clickable false, clicks are disabled and the cursor stays the default.
        Row(
            modifier = modifier
                .clickable(
                    enabled = clickable,
                    role = Role.Button,
                    onClick = onClick
                )
                .cursor(PointerIcon.Hand, clickable)
                .padding(paddingValues),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon slot keeps its width even when the header is not clickable
            Row(
                modifier = Modifier.width(APP_HORIZONTAL_PADDING),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The expanded flag has a visible effect only when the header is clickable.
                if (clickable) {
                    ExpandCollapseIcon(expanded)
                }
            }

            // The weight lets the title take all the leftover width, which pushes the custom
            // content to the far end.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                titleContent()
            }

            // Visibility depends only on whether content was supplied, so passing null makes it
            // fade out.
            FastFadeInOut(customContent != null) {
                customContent?.invoke()
            }
        }
    }
}

@Composable
private fun ExpandCollapseIcon(
    expanded: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String = if (expanded) "Expanded" else "Collapsed"
) {
    // The starting angle comes from the first expanded value, so a header that first appears
    // expanded shows the arrow at 90 degrees without animating.
    val angle = remember { Animatable(if (expanded) 90f else 0f) }
    // Keyed on expanded, so each toggle restarts the animation from the current angle, even
    // partway through a previous turn.
    LaunchedEffect(expanded) {
        angle.animateTo(if (expanded) 90f else 0f)
    }
    Icon(
        Icon.Expand,
        contentDescription,
        modifier
            .rotate(angle.value)
            .size(1.5.unit),
        SECONDARY_TEXT_COLOR.current
    )
}
