/*
 * Lays out one form field as a column: an optional label row with its actions pushed to the end, a
 * control row that holds the input between optional leading and trailing actions, and an optional
 * description in a secondary text style. Field resolves the start and end insets once from the
 * given paddings and the current layout direction, then passes them to the private row builders.
 * The leading-action slot reuses the start inset as its width. That action fades in only while the
 * pointer is over the column, which a remembered hover flag tracks. formField reads
 * LocalHighlightedFormField, so a provider must sit above any caller, and it highlights the field
 * whose id matches.
 */
package compose.components.form

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import compose.components.decorations.FastFadeInOut
import compose.components.decorations.highlight
import compose.components.decorations.land
import compose.components.layout.VerticalZebra
import compose.components.layout.VerticalZebraScope

import jewel.unit

import unnamed.APP_HORIZONTAL_PADDING
import unnamed.SECONDARY_TEXT_COLOR

val DefaultFieldPaddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = 1.25.unit)
/**
 * Reads the default start and end insets as left-to-right, so this indent stays fixed whatever the
 * runtime direction. Only the start grows, by 2.5 units, and top, end and bottom match the default
 * paddings.
 */
val ChildFieldPaddings = PaddingValues(
    start = (DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr) + 2.5.unit).value.dp,
    top = DefaultFieldPaddings.calculateTopPadding(),
    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
    bottom = DefaultFieldPaddings.calculateBottomPadding(),
)
/**
 * Used as the gap below the label row, the gap above the description, and the spacing between
 * description entries.
 */
val ENTRY_VERTICAL_PADDING = 0.75.unit
/**
 * Has no default value, so reading it where nothing provides it throws at composition.
 */
val LocalHighlightedFormField: ProvidableCompositionLocal<HighlightedFormField> = compositionLocalOf {
    error("LocalHighlightedFormField is not provided")
}

/**
 * @param description Composable that displays additional info about input field. F.e. explaining tooltip/hint.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Field(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: (@Composable RowScope.() -> Unit)? = null,
    labelActions: (@Composable RowScope.() -> Unit)? = null,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    controlVerticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    descriptionModifier: Modifier = Modifier,
    description: (@Composable VerticalZebraScope.() -> Unit)? = null,
    input: @Composable RowScope.() -> Unit,
) {
    // Changes only when a leading action exists, because the pointer filter that sets it is
    // installed only in that case.
    var controlHover by remember { mutableStateOf(false) }

    // Applies only the vertical paddings here. The horizontal insets go to each row instead, so
    // the leading action can sit inside the start inset.
    Column(modifier = modifier
        .padding(top = paddings.calculateTopPadding(), bottom = paddings.calculateBottomPadding())
        .fillMaxWidth()
        .then(
            if (leadingAction == null) Modifier else Modifier.pointerMoveFilter(
                onExit = {
                    controlHover = false
                    true
                },
                onEnter = {
                    controlHover = true
                    true
                }
            )
        )
    ) {
        // Resolved with the current layout direction, so under right-to-left layout the start
        // inset sits on the right.
        val start = paddings.calculateStartPadding(LocalLayoutDirection.current)
        val end = paddings.calculateEndPadding(LocalLayoutDirection.current)
        // Label actions sit at the end of the label row.
        if (label != null || labelActions != null) FieldLabel(PaddingValues(start = start, end = end, bottom = ENTRY_VERTICAL_PADDING)) {
            label?.invoke(this)
            // A weighted spacer pushes the actions to the far end of the row, even when there is
            // no label.
            labelActions?.let { Spacer(Modifier.weight(1f)); it() }
        }
        FieldControl(PaddingValues(start = start, end = end), controlHover, leadingAction, trailingAction, controlVerticalAlignment, input)
        description?.let {
            // Only the start inset is reused here. The end padding is a fixed 8 units instead of
            // the field's end inset.
            FieldDescription(descriptionModifier.padding(PaddingValues(start = start, top = ENTRY_VERTICAL_PADDING, end = 8.unit)), it)
        }
    }
}

@Composable
private fun FieldLabel(paddings: PaddingValues, content: @Composable RowScope.() -> Unit) {
    Row(Modifier.padding(paddings)) { content() }
}

/**
 * The input always begins at the start inset. For example, with a 16-unit start it is either
 * padded by 16, or placed after a 16-wide leading slot and padded by 0. With a trailing action,
 * the input keeps only 1.5 units of end padding, and the trailing action carries the full end
 * inset.
 */
@Composable
private fun FieldControl(
    paddings: PaddingValues,
    leadingActionVisible: Boolean,
    leadingAction: (@Composable () -> Unit)? = null,
    trailingAction: (@Composable () -> Unit)? = null,
    verticalAlignment: Alignment.Vertical = Alignment.CenterVertically,
    input: @Composable RowScope.() -> Unit,
) {
    Row(verticalAlignment = verticalAlignment) {
        val start = paddings.calculateStartPadding(LocalLayoutDirection.current)
        val end = paddings.calculateEndPadding(LocalLayoutDirection.current)
        if (leadingAction != null) {
            Row(horizontalArrangement = Arrangement.Center, modifier = Modifier.width(start)) {
                // Keeps the slot at its full width even while the action is faded out, so the
                // input does not shift on hover.
                FastFadeInOut(leadingActionVisible) { leadingAction() }
            }
        }
        Row(Modifier.padding(start = if (leadingAction == null) start else 0.unit, end = if (trailingAction == null) end else 1.5.unit)) {
            input()
        }
        trailingAction?.let {
            Row(Modifier.padding(end = end)) { it() }
        }
    }
}

@Composable
private fun FieldDescription(modifier: Modifier = Modifier, description: @Composable VerticalZebraScope.() -> Unit) {
    // Every description entry inherits body2 text and the secondary color unless it overrides
    // them.
    CompositionLocalProvider(
        LocalTextStyle provides MaterialTheme.typography.body2,
        LocalContentColor provides SECONDARY_TEXT_COLOR.current,
    ) {
        VerticalZebra(ENTRY_VERTICAL_PADDING, modifier) { description() }
    }
}

/**
 * composed gives each use site its own remembered state. enabled is captured once, on first
 * composition, from the shared highlight state, and stays fixed after that.
 */
fun Modifier.formField(id: FormFields): Modifier = composed {
    val highlightState = LocalHighlightedFormField.current
    val enabled by remember { mutableStateOf(highlightState.enabled) }
    if (highlightState.id == id) {
        // Clears the shared flag after the match, so fields that read it later start disabled.
        // This field keeps its remembered value, so the land and highlight effects are still
        // applied with it.
        highlightState.enabled = false
        land(enabled).highlight(enabled)
    } else this
}
