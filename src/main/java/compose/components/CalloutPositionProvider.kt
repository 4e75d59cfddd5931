/*
 * Computes where a callout popup goes next to its anchor. calculatePosition first lines up the
 * point that calloutAlignment's alignment picks on the popup with the same point on the anchor. It
 * then adds calculateOuterOffset, which pushes the popup off the anchor by its full size on the
 * callout side. That offset also shifts the popup along the edge when the arrow is at Start or
 * End, and adds a gap plus the caller's offset.
 */
package compose.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.PopupPositionProvider

internal class CalloutPositionProvider(
    private val calloutAlignment: CalloutAlignment,
    private val arrowAlignment: ArrowAlignment,
    private val density: Density,
    private val offset: DpOffset,
    private val arrowWidth: Dp = DefaultPaddedArrowWidth
) : PopupPositionProvider {
    /**
     * Returns the pixel shift added after alignment, as the sum of a side push, an arrow shift and
     * a density-converted gap. For example, Top with a 200x100 callout starts at (0, -100).
     */
    fun calculateOuterOffset(
        calloutSize: IntSize
    ): IntOffset {
        var outerOffset = IntOffset(0, 0)

        //Calculate offset of the popup for aligning with arrow
        outerOffset += when (calloutAlignment) {
            CalloutAlignment.Top -> {
                IntOffset(x = 0, y = -calloutSize.height)
            }

            CalloutAlignment.Start -> {
                IntOffset(x = -calloutSize.width, y = 0)
            }

            CalloutAlignment.End -> {
                IntOffset(x = calloutSize.width, y = 0)
            }

            CalloutAlignment.Bottom -> {
                IntOffset(x = 0, y = calloutSize.height)
            }
        }

        // Calculate custom offset for alignment
        if (arrowAlignment != ArrowAlignment.Center) {
            val factor = if (arrowAlignment == ArrowAlignment.Start) {
                1
            }
            else {
                -1
            }
            outerOffset += when (calloutAlignment) {
                CalloutAlignment.Top, CalloutAlignment.Bottom -> {
                    IntOffset(x = ((calloutSize.width / 2) - (with(density) { arrowWidth.roundToPx() } / 2)) * factor, y = 0)
                }

                CalloutAlignment.Start, CalloutAlignment.End -> {
                    IntOffset(x = 0, y = ((calloutSize.height / 2) - (with(density) { arrowWidth.roundToPx() } / 2)) * factor)
                }
            }
        }

        // This gap always points away from the anchor, toward the callout's side, before any
        // caller offset is added.
        var mandatoryOffset = when (calloutAlignment) {
            CalloutAlignment.Top -> DpOffset(0.dp, -DefaultOffset)
            CalloutAlignment.Start -> DpOffset(-DefaultOffset, 0.dp)
            CalloutAlignment.End -> DpOffset(DefaultOffset, 0.dp)
            CalloutAlignment.Bottom -> DpOffset(0.dp, DefaultOffset)
        }

        // An unspecified or zero caller offset leaves the gap as it is. Any other offset is added
        // per axis, so a negative value can shrink or cancel the gap.
        if (offset != DpOffset.Unspecified && offset != DpOffset.Zero) {
            mandatoryOffset = DpOffset(
                mandatoryOffset.x + offset.x,
                mandatoryOffset.y + offset.y
            )
        }
        if (mandatoryOffset != DpOffset.Zero) {
            outerOffset += with(density) {
                IntOffset(
                    mandatoryOffset.x.roundToPx(),
                    mandatoryOffset.y.roundToPx()
                )
            }
        }
        return outerOffset
    }

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize
    ): IntOffset {


        // Both points come from the same alignment, one for the anchor's size and one for the
        // popup's size. Subtracting the second from the first makes those two points coincide.
        val parentAlignmentPoint =
            calloutAlignment.alignment.align(IntSize.Zero, IntSize(anchorBounds.width, anchorBounds.height), layoutDirection)
        val relativePopupPos =
            calloutAlignment.alignment.align(IntSize.Zero, IntSize(popupContentSize.width, popupContentSize.height), layoutDirection)

        var popupPosition = IntOffset(0, 0)

        popupPosition += IntOffset(anchorBounds.left, anchorBounds.top)

        popupPosition += parentAlignmentPoint
        popupPosition -= relativePopupPos
        // The outer offset is applied last, so the side push and gap move the already aligned
        // position.
        popupPosition += calculateOuterOffset(popupContentSize)
        return popupPosition

    }

}
