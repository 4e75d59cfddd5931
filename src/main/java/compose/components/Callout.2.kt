package compose.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.window.Popup
import components.layout.LocalVerticalScrollableRect
import components.layout.LocalVerticalScrollableState
import compose.components.decorations.defaultTween
import compose.jewel.HotkeyEffect
import compose.navigation.navigateBack
import kotlinx.coroutines.delay

@Composable
fun Callout(
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    onDismissRequest: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    val scrollableState = LocalVerticalScrollableState.current
    val scrollableRect = LocalVerticalScrollableRect.current

    // Rebuilt only when calloutAlignment changes; arrowAlignment, density and offset are taken
    // from the composition that first used that alignment.
    val callOutPositionProvider = remember(calloutAlignment) {
        CalloutPositionProvider(
            calloutAlignment = calloutAlignment,
            arrowAlignment = arrowAlignment,
            density = density,
            offset = offset
        )
    }
    val alpha = remember {
        Animatable(0f)
    }
    val parentRectState = remember {
        mutableStateOf(Rect.Zero)
    }
    var parentRect by parentRectState

    var showCalloutState by remember {
        mutableStateOf(false)
    }

    val isPinnedInParentState = remember {
        mutableStateOf(false)
    }
    var isPinnedInParent by isPinnedInParentState

    var onDismissCalled by remember {
        mutableStateOf(false)
    }

    // Makes sure the dismissal request is forwarded only once
    val onDismiss = remember {
        {
            if (!onDismissCalled) {
                onDismissCalled = true
                onDismissRequest()
            }
        }
    }

    val visibilityModifier = Modifier
        .graphicsLayer(alpha = alpha.value)
        .onGloballyPositioned(
            onPositioned = remember(parentRectState, isPinnedInParentState, scrollableRect, onDismiss) {
                {
                    parentRect = it.boundsInRoot()

                    // Once pinned, the callout closes when 25% or more of it is scrolled out of
                    // the visible area.
                    if (isPinnedInParent && getHiddenPercents(parentRect, scrollableRect) >= 25) {
                        onDismiss()
                    }
                }
            }
        )

    if (showCalloutState) {
        Popup(
            popupPositionProvider = callOutPositionProvider
        ) {
            when (calloutAlignment) {
                CalloutAlignment.Top -> Column(
                    modifier = visibilityModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = arrowAlignment!!.horizontalAlignment
                ) {
                    CalloutContent(
                        content = content
                    )
                    TopArrow()
                }

                CalloutAlignment.Bottom -> Column(
                    modifier = visibilityModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = arrowAlignment!!.horizontalAlignment
                ) {
                    TopArrow(invert = true)
                    CalloutContent(
                        content = content
                    )
                }

                CalloutAlignment.Start -> Row(
                    modifier = visibilityModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = arrowAlignment!!.verticalAlignment
                ) {
                    CalloutContent(
                        content = content
                    )
                    StartArrow()
                }

                CalloutAlignment.End -> Row(
                    modifier = visibilityModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = arrowAlignment!!.verticalAlignment
                ) {
                    StartArrow(invert = true)
                    CalloutContent(
                        content = content
                    )
                }

                // A null alignment shows an empty popup.
                null -> {}
            }
        }
    }

    // Order matters: wait 500 ms, show and fade in, scroll the callout into view if part of it is
    // hidden, then pin it. Pinning last keeps this scroll from triggering the hidden-area
    // dismissal.
    LaunchedEffect(Unit) {
        delay(500)
        showCalloutState = true
        alpha.animateTo(1f, animationSpec = defaultTween())
        // Skipped when there is no scroll container or its bounds have not been measured yet
        // (Rect.Zero).
        if (scrollableState != null && scrollableRect != Rect.Zero && getHiddenPercents(
                parentRect,
                scrollableRect
            ) > 0
        ) {
            // Centres the callout in the scroll area, e.g. a callout centred at y=900 in a
            // viewport centred at y=500 scrolls by 400.
            val scrollOffset = parentRect.center.y - scrollableRect.center.y
            scrollableState.animateScrollBy(scrollOffset, animationSpec = defaultTween(750))
            // Gives the scroll time to settle before pinning.
            delay(1000)
        }
        isPinnedInParent = true
    }

    // Leaving composition counts as a dismissal; the guard in onDismiss keeps this from repeating
    // an earlier scroll or hotkey dismissal.
    DisposableEffect(Unit) {
        onDispose {
            onDismiss()
        }
    }

    HotkeyEffect(hotkey = navigateBack, onDismiss)
}
