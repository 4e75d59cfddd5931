/*
 * Renders an update button inside a tooltip area. By default the tooltip shows the feed item's
 * version and build text. Pointer move events over the area store the latest pointer position in
 * remembered state. That position sets the tooltip's vertical offset from the cursor, so each move
 * can shift the tooltip on the next recomposition.
 */
package compose.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.demo.LocalI18n

import compose.jewel.TextTooltip

import jewel.Button

@Composable
fun DefaultUpdateTooltip(feedItem: RemoteFeedItem) {
  TextTooltip(feedItem.versionAndBuild)
}

@OptIn(ExperimentalFoundationApi::class, ExperimentalComposeUiApi::class)
@Composable
fun UpdateButton(
  feedItem: RemoteFeedItem,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  tooltip: @Composable () -> Unit = { DefaultUpdateTooltip(feedItem) },
) {
  // Pixel position from the most recent Move event; it starts at zero, so before any move the
  // tooltip has no vertical offset.
  var enterPointerOffset: Offset by remember { mutableStateOf(Offset.Zero) }
  val density = LocalDensity.current.density
  val i18n = LocalI18n.current

  // Example: a pointer y of 40 px at density 2 gives 20 dp, so the tooltip is lifted by 24 dp; the
  // caller's modifier goes to the button, not to this area.
  TooltipArea(
    tooltip = tooltip,
    modifier = Modifier.onPointerEvent(PointerEventType.Move) { event ->
      enterPointerOffset = event.changes.last().position
    },
    tooltipPlacement = TooltipPlacement.CursorPoint(
      alignment = Alignment.TopEnd,
      // Lift the tooltip above the cursor in proportion to the pointer's vertical position
      offset = DpOffset(
        0.dp,
        (-1.2 * (enterPointerOffset.y / density)).toFloat().dp
      )
    )
  ) {
    Button(i18n.tr("Update"), onClick, modifier, enabled = true)
  }
}
