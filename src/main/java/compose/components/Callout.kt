package compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import jewel.getDialogText
import jewel.getUnit
import unnamed.POPUP_BACKGROUND
import unnamed.POPUP_TEXT_COLOR

private val DefaultArrowWidth = 16.dp
/**
 * 16dp × 3 = 48dp, also used as the callout's minimum width and height.
 */
val DefaultPaddedArrowWidth = DefaultArrowWidth * 3
val DefaultOffset = 2.dp


/**
 * Percent of the callout's height lying outside the container vertically, using the larger of the
 * top and bottom overflow. Example: height 100, 20 above the top gives 20. A null or zero
 * container gives 0.
 */
fun getHiddenPercents(calloutRect: Rect, containerRect: Rect?): Int = if (containerRect == null || containerRect == Rect.Zero) 0
else
    maxOf(containerRect.top - calloutRect.top, calloutRect.bottom - containerRect.bottom).let { dif ->
        if (dif > 0) ((dif / calloutRect.height) * 100).toInt() else 0
    }

@Composable
private fun CalloutContent(
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalTextStyle provides getDialogText(MaterialTheme.typography),
        LocalContentColor provides POPUP_TEXT_COLOR.current,
        LocalContentAlpha provides POPUP_TEXT_COLOR.current.alpha,
    ) {
        Box(
            modifier = Modifier
                .background(POPUP_BACKGROUND.current, RoundedCornerShape(getUnit(0.5)))
                .sizeIn(minWidth = DefaultPaddedArrowWidth, minHeight = DefaultPaddedArrowWidth, maxWidth = Dp(280f))
                .padding(getUnit(2))
        ) {
            content()
        }
    }
}
