/*
 * Builds a demo row content of twelve hover-triggered callouts inside one bordered 300 dp box,
 * three for each callout alignment. Each local CalloutContainer keeps its own visibility flag,
 * anchors a "?" marker on the box edge opposite its callout, and shows the Callout once the
 * pointer enters the marker. The dismiss request and the "Got it" button both receive a
 * CloseCalloutAction built from that same flag.
 */
package compose.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import compose.components.ArrowAlignment
import compose.components.CalloutAlignment
import compose.components.Callout

import jewel.Button

internal val calloutSamples: @Composable RowScope.() -> Unit = {

  @OptIn(ExperimentalComposeUiApi::class)
  @Composable
  fun BoxScope.CalloutContainer(
    alignment: CalloutAlignment,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Zero,
  ) {
    // Starts false, so no callout is shown until the first hover; each of the twelve calls gets
    // its own flag.
    val calloutState = remember { mutableStateOf(false) }
    // The container sits on the side opposite to where the callout opens.
    val containerAlignment = when (alignment) {
      // For example, a callout opening upward puts its marker at the bottom centre, so the callout
      // has the box height above it.
      CalloutAlignment.Top -> Alignment.BottomCenter
      CalloutAlignment.Bottom -> Alignment.TopCenter
      CalloutAlignment.Start -> Alignment.CenterEnd
      CalloutAlignment.End -> Alignment.CenterStart
    }
    // The offset shifts the marker from its aligned spot, so the three markers on one edge sit
    // side by side instead of overlapping.
    val modifier =
      Modifier.padding(8.dp)
        .offset(offset.x, offset.y)
        .align(containerAlignment)
        .pointerHoverIcon(PointerIcon.Crosshair)

    // Only entering sets the flag; returning false leaves the move event unconsumed, and leaving
    // the marker does not clear the flag here.
    Box(
      modifier = modifier.pointerMoveFilter(onEnter = { calloutState.value = true; false }),
    ) {
      Text("?")

      if (calloutState.value) {
        // Keying remember on the flag keeps one action instance across recompositions while the
        // same state object is in use.
        Callout(
          onDismissRequest = remember(calloutState) { CloseCalloutAction(calloutState) },
          calloutAlignment = alignment,
          arrowAlignment = arrowAlignment,
          header = ComposableSingletonsKitchenSink.calloutHeader,
          buttons = {
            Button("Got it", remember(calloutState) { CloseCalloutAction(calloutState) }, primary = true)
          },
          content = ComposableSingletonsKitchenSink.calloutContent,
        )
      }
    }
  }

  Box(
    Modifier.fillMaxWidth()
      .height(300.dp)
      .border(1.dp, Color.Black)
  ) {
    // The three upward callouts pair offsets of -90, 0 and 90 dp with Start, Center and End
    // arrows.
    CalloutContainer(
      alignment = CalloutAlignment.Top,
      arrowAlignment = ArrowAlignment.Start,
      offset = DpOffset((-90).dp, 0.dp),
    )
    CalloutContainer(CalloutAlignment.Top)
    CalloutContainer(
      alignment = CalloutAlignment.Top,
      arrowAlignment = ArrowAlignment.End,
      offset = DpOffset(90.dp, 0.dp),
    )

    CalloutContainer(
      alignment = CalloutAlignment.Bottom,
      arrowAlignment = ArrowAlignment.Start,
      offset = DpOffset((-90).dp, 0.dp),
    )
    CalloutContainer(CalloutAlignment.Bottom)
    CalloutContainer(
      alignment = CalloutAlignment.Bottom,
      arrowAlignment = ArrowAlignment.End,
      offset = DpOffset(90.dp, 0.dp),
    )

    // Side callouts spread vertically instead, using -80, 0 and 80 dp on the y axis.
    CalloutContainer(
      alignment = CalloutAlignment.Start,
      arrowAlignment = ArrowAlignment.Start,
      offset = DpOffset(0.dp, (-80).dp),
    )
    CalloutContainer(CalloutAlignment.Start)
    CalloutContainer(
      alignment = CalloutAlignment.Start,
      arrowAlignment = ArrowAlignment.End,
      offset = DpOffset(0.dp, 80.dp),
    )

    CalloutContainer(
      alignment = CalloutAlignment.End,
      arrowAlignment = ArrowAlignment.Start,
      offset = DpOffset(0.dp, (-80).dp),
    )
    CalloutContainer(CalloutAlignment.End)
    CalloutContainer(
      alignment = CalloutAlignment.End,
      arrowAlignment = ArrowAlignment.End,
      offset = DpOffset(0.dp, 80.dp),
    )
  }
}
