/*
 * Renders a snackbar from SnackbarData in which Enter performs the action and Escape dismisses.
 * DismissableSnackbar builds a content lambda and an optional action lambda, then hands both to a
 * Material surface. The surface picks one of two layouts: the text alone, centred within a minimum
 * height, or the text with the buttons on a right-aligned line below it. The message sits in a
 * scrolling column limited to MaxSnackbarBodyHeightIn, with a scrollbar laid over it by a custom
 * measure policy.
 */
package compose.components.snackbars

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarData
import androidx.compose.material.SnackbarDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.components.DialogShape
import compose.components.VerticalScrollbar
import compose.components.decorations.keyboardActions
import compose.components.DefaultScrollbarPaddings
import compose.components.DefaultScrollbarThickness
import jewel.Button
import jewel.JewelTheme
import jewel.unit
import unnamed.POPUP_BACKGROUND

/**
 * Minimum heights chosen by textOnlySnackbarMeasurePolicy, depending on whether the text's first
 * and last baselines coincide.
 */
internal val SnackbarMinHeightOneLine = 48.dp
internal val SnackbarMinHeightTwoLines = 68.dp
/**
 * Entry point; the padding is applied before the key handlers, and both key handlers act on the
 * same snackbarData as the buttons.
 */
@Composable
fun DismissableSnackbar(
    snackbarData: SnackbarData,
    modifier: Modifier = Modifier
) {
    DismissableSnackbarSurface(
        modifier = modifier
            .padding(2.unit)
            .keyboardActions(onEnter = { snackbarData.performAction() }, onEscape = { snackbarData.dismiss() }),
        action = snackbarAction(snackbarData),
        shape = DialogShape(),
        backgroundColor = POPUP_BACKGROUND.current,
        content = snackbarContent(snackbarData)
    )
}

/**
 * Wraps the message content in a dark JewelTheme; the value returned by OnSurfaceSnackbarContent
 * is itself a composable, so it is invoked at once.
 */
private fun snackbarContent(snackbarData: SnackbarData): @Composable () -> Unit = {
    JewelTheme(isDark = true) {
        OnSurfaceSnackbarContent(snackbarData)()
    }
}

/**
 * Yields null when actionLabel is null, and that null makes dismissableSnackbarLayout choose the
 * text-only layout.
 */
private fun snackbarAction(snackbarData: SnackbarData): @Composable (() -> Unit)? = snackbarData.actionLabel?.let { label ->
    {
        JewelTheme(isDark = true) {
            snackbarActionBody(label, snackbarData)
        }
    }
}

/**
 * The only caller overrides shape and background, so only the contentColor and elevation defaults
 * take effect here.
 */
@Composable
private fun DismissableSnackbarSurface(
    modifier: Modifier = Modifier,
    action: @Composable (() -> Unit)? = null,
    shape: Shape = MaterialTheme.shapes.small,
    backgroundColor: Color = SnackbarDefaults.backgroundColor,
    contentColor: Color = MaterialTheme.colors.surface,
    elevation: Dp = 6.dp,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = shape,
        color = backgroundColor,
        contentColor = contentColor,
        elevation = elevation
    ) {
        // Content is drawn at high alpha inside the surface.
        CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.high) {
            dismissableSnackbarLayout(action, content)
        }
    }
}

private val MaxSnackbarBodyHeightIn = 200.dp

@Composable
internal fun snackbarBodyContent(
    content: @Composable () -> Unit
) {
    // One scroll state feeds both the column and the scrollbar adapter, so the thumb follows the
    // scrolled text.
    val scrollState = rememberScrollState()
    val scrollAdapter = rememberScrollbarAdapter(scrollState)
    // Child order matters: snackbarBodyMeasurePolicy takes measurables[0] as the body and
    // measurables[1] as the scrollbar.
    Layout(
        modifier = Modifier.requiredHeightIn(max = MaxSnackbarBodyHeightIn),
        content = {
            Column(
                Modifier
                    .padding(end = DefaultScrollbarThickness)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
            ) {
                content()
            }
            VerticalScrollbar(
                visible = true,
                scrollbarAdapter = scrollAdapter,
                paddings = PaddingValues(
                    top = DefaultScrollbarPaddings.calculateTopPadding(),
                    bottom = DefaultScrollbarPaddings.calculateBottomPadding()
                )
            )
        },
        measurePolicy = snackbarBodyMeasurePolicy
    )
}

private val HorizontalSpacing = 16.dp
private val HorizontalSpacingButtonSide = 8.dp
private val SeparateButtonExtraY = 2.dp
private val SnackbarVerticalPadding = 6.dp
@Composable
internal fun NewLineButtonSnackbar(
    text: @Composable () -> Unit,
    action: @Composable () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = HorizontalSpacing,
                end = HorizontalSpacingButtonSide,
                bottom = SeparateButtonExtraY
            )
    ) {
        // The text gets 8dp of end padding here plus 8dp from the Column, totalling 16dp, which
        // matches the 16dp start spacing; it gets 12dp above and below.
        Box(
            Modifier.padding(
                top = LongButtonVerticalOffset,
                end = HorizontalSpacingButtonSide,
                bottom =
                LongButtonVerticalOffset
            )
        ) { text() }
        // The button row sits at the right edge of the column, on its own line under the text.
        Box(Modifier.align(Alignment.End)) { action() }
    }
}

/**
 * The Box gives the text 16dp sides and 6dp top and bottom before textOnlySnackbarMeasurePolicy
 * sizes it.
 */
@Composable
internal fun TextOnlySnackbar(
    content: @Composable () -> Unit
) = Layout(
    content = {
        Box(
            Modifier.padding(
                horizontal = HorizontalSpacing,
                vertical = SnackbarVerticalPadding
            )
        ) { content() }
    },
    measurePolicy = textOnlySnackbarMeasurePolicy
)

private val LongButtonVerticalOffset = 12.dp

/**
 * The message of the snackbar, scrolling when it is long.
 */
@Composable
internal fun SnackbarContentInner(snackbarData: SnackbarData) = snackbarBodyContent { Text(snackbarData.message) }

/**
 * The buttons of the snackbar. SnackbarInfo joins its action and dismiss labels into one label, a
 * line each: the first performs the action, the second dismisses.
 */
@Composable
private fun snackbarActionBody(label: String, snackbarData: SnackbarData) {
    // For "Retry\nClose", Retry performs the action and Close dismisses; a label with no newline
    // gives a single primary button, and lines after the second are ignored.
    val labels = label.split("\n")
    Row {
        Button(labels.first(), { snackbarData.performAction() }, primary = true)
        labels.getOrNull(1)?.let {
            Spacer(Modifier.width(1.unit))
            Button(it, { snackbarData.dismiss() })
        }
    }
}

/**
 * Text only when there is no action; otherwise the text with the buttons on their own line below it.
 */
@Composable
private fun dismissableSnackbarLayout(action: @Composable (() -> Unit)?, content: @Composable () -> Unit) =
    if (action == null) TextOnlySnackbar(content) else NewLineButtonSnackbar(content, action)

/**
 * The body fills the width; the scrollbar is laid over its end, as tall as the body.
 */
private val snackbarBodyMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val body = measurables[0].measure(constraints)
    // The scrollbar is forced to the body's height, so its track spans the whole visible body.
    val scrollbar = measurables[1].measure(Constraints.fixedHeight(body.height))
    layout(body.width, body.height) {
        body.place(0, 0)
        // Placing it at body.width minus its own width overlays the end padding the Column
        // reserved for it.
        scrollbar.place(body.width - scrollbar.width, 0)
    }
}

/**
 * The text centred vertically in at least the one-line or two-line snackbar height.
 */
private val textOnlySnackbarMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val text = measurables.first().measure(constraints.copy(minHeight = 0))
    // Equal baselines mean a single line, giving 48dp; otherwise 68dp.
    val minHeight = if (text[FirstBaseline] == text[LastBaseline]) SnackbarMinHeightOneLine else SnackbarMinHeightTwoLines
    // Measuring with minHeight 0 gives the text's true height. For example, at density 1 a
    // one-line text 20px tall yields a height of 48, and it is placed (48 − 20) / 2 = 14px down.
    val height = maxOf(minHeight.roundToPx(), text.height)
    // The layout always takes the full maximum width rather than the text's width.
    layout(constraints.maxWidth, height) {
        text.placeRelative(0, (height - text.height) / 2)
    }
}
