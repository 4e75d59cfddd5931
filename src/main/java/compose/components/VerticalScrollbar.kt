/*
 * Wraps the foundation vertical scrollbar with a fade: the visible flag drives an animated alpha
 * that scales both thumb colors, so a hidden scrollbar stays composed but transparent. Layering,
 * padding and full height are added to the caller's modifier before it is passed on.
 */
package compose.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.zIndex

import jewel.unit

/**
 * Vertical padding is half the thickness, and horizontal padding is a third of it.
 */
val DefaultScrollbarPaddings: PaddingValues = PaddingValues(horizontal = 0.25.unit, vertical = 0.75.unit / 2)
val DefaultScrollbarThickness: Dp = 0.75.unit


@Composable
fun VerticalScrollbar(
  visible: Boolean,
  scrollbarAdapter: ScrollbarAdapter,
  modifier: Modifier = Modifier,
  zIndex: Float = 2f,
  paddings: PaddingValues = DefaultScrollbarPaddings,
) {
  // Fades linearly between 0 and 1 over 100 ms; at alpha 0.5 the thumb alphas become 0.15
  // unhovered and 0.275 hovered.
  val alpha by animateFloatAsState(
    if (visible) 1f else 0f, animationSpec = tween(
      durationMillis = 100,
      easing = LinearEasing,
    )
  )
  val modifier = modifier
    .zIndex(zIndex)
    .padding(paddings)
    .fillMaxHeight()

  VerticalScrollbar(
    scrollbarAdapter,
    modifier,
    style = LocalScrollbarStyle.current.copy(
      thickness = DefaultScrollbarThickness,
      unhoverColor = MaterialTheme.colors.onBackground.copy(alpha = .3f * alpha),
      hoverColor = MaterialTheme.colors.onBackground.copy(alpha = .55f * alpha),
    )
  )
}
