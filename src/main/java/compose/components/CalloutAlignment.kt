package compose.components

import androidx.compose.ui.Alignment

/**
 * Side of the anchor the callout is shown on. [alignment] is the point of the anchor (and of the
 * callout) that CalloutPositionProvider puts together before pushing the callout off that side.
 */
enum class CalloutAlignment(val alignment: Alignment) {
    /**
     * Each alignment is the middle of that side, so the callout is centred along the side it is
     * shown on.
     */
    Top(Alignment.TopCenter),
    Bottom(Alignment.BottomCenter),
    Start(Alignment.CenterStart),
    End(Alignment.CenterEnd),
}

/**
 * Where the arrow sits along the callout's edge: [horizontalAlignment] for callouts above or below
 * the anchor, [verticalAlignment] for callouts at its start or end.
 */
enum class ArrowAlignment(val horizontalAlignment: Alignment.Horizontal, val verticalAlignment: Alignment.Vertical) {
    /**
     * For callouts at the start or end, Start means the top and End means the bottom of the
     * callout's edge.
     */
    Start(Alignment.Start, Alignment.Top),
    Center(Alignment.CenterHorizontally, Alignment.CenterVertically),
    End(Alignment.End, Alignment.Bottom),
}

/**
 * Direction the drawn arrow points to before it is inverted.
 */
enum class ArrowDirection {
    ToBottom,
    ToRight,
}
