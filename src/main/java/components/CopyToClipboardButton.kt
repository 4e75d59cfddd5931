/*
 * Wraps any content so that hovering over it shows a tooltip after a delay, and pressing inside it
 * switches the tooltip text to a "copied" message. CopyToClipboard gives its content a scope whose
 * copy writes the string through the OS integration from LocalOsIntegration, and the two
 * CopyToClipboardButton overloads build an icon button on that scope. CopyTooltip keeps the
 * content's window bounds, the cursor position and two cancellable delayed jobs in remembered
 * state. Pointer handlers on the content and on the popup all feed one bounds check that hides the
 * tooltip and resets its text.
 */
package components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import compose.components.decorations.rememberResettableState
import compose.jewel.TextTooltip
import jewel.IconButton
import jewel.unit
import jewel.icons.Icon
import jewel.icons.icon.Copy
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

val COPY_BUTTON_SIZE = 2.25.unit

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CopyToClipboard(
    enabled: Boolean = true,
    content: @Composable CopyToClipboardScope.() -> Unit,
) {
    val osIntegrationManager = LocalOsIntegration.current
    // Remembered without keys, so the scope keeps the OS integration captured on first composition
    // even if the local changes later.
    val scope = remember {
        object : CopyToClipboardScope {
            override fun copy(value: String) {
                osIntegrationManager.setToClipboard(value)
            }
        }
    }
    // The enabled flag only gates the tooltip; copy still works when it is false.
    CopyTooltip(enabled = enabled) { scope.content() }
}

@Composable
fun CopyToClipboardButton(
    contentDescription: String,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(LocalContentAlpha.current),
    textProvider: () -> String,
) {
    CopyToClipboard {
        IconButton(
            onClick = { copy(textProvider()) },
            imageVector = Icon.Copy,
            imageSize = imageSize,
            size = size,
            contentDescription = contentDescription,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
            tint = tint,
        )
    }
}

@Composable
fun CopyToClipboardButton(
    textToCopy: String,
    contentDescription: String,
    imageSize: Dp = 2.unit,
    size: Dp = COPY_BUTTON_SIZE,
    tint: Color = LocalContentColor.current.copy(LocalContentAlpha.current),
) {
    // Keying remember on textToCopy keeps the same provider lambda across recompositions and
    // replaces it only when the text changes.
    CopyToClipboardButton(
        contentDescription = contentDescription,
        imageSize = imageSize,
        size = size,
        tint = tint,
        textProvider = remember(textToCopy) { { textToCopy } },
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CopyTooltip(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    delayMillis: Int = 500,
    tooltipPlacement: TooltipPlacement = TooltipPlacement.CursorPoint(
        offset = DpOffset(
            x = 0.dp,
            y = 16.dp,
        ),
    ),
    content: @Composable () -> Unit,
) {
    val i18n = LocalI18n.current
    val defaultTooltipText = i18n.tr("Copy to clipboard")
    val copiedTooltipText = i18n.tr("Copied!")
    // Starts as the default text; hide and disable put it back after a press has switched it to
    // the copied text.
    var tooltipText by rememberResettableState(defaultTooltipText)

    var parentBounds by remember { mutableStateOf(Rect.Zero) }
    var popupPosition by remember { mutableStateOf(Offset.Zero) }
    var cursorPosition by remember { mutableStateOf(Offset.Zero) }
    var isVisible by remember { mutableStateOf(false) }
    // Seeded from the parameter; after that the LaunchedEffect below turns it on only after
    // delayMillis, while turning it off takes effect at once.
    var isEnabled by remember { mutableStateOf(enabled) }
    val scope = rememberCoroutineScope()
    var showingJob by remember { mutableStateOf<Job?>(null) }
    var enablingJob by remember { mutableStateOf<Job?>(null) }

    // Cancelling the pending job first means each new Enter restarts the full countdown rather
    // than adding a second one.
    fun startShowing() {
        showingJob?.cancel()
        showingJob = scope.launch {
            delay(delayMillis.toLong())
            isVisible = true
        }
    }

    // Cancelling the show job here means a pointer that leaves before the delay ends never sees
    // the tooltip.
    fun hide() {
        showingJob?.cancel()
        isVisible = false
        tooltipText = defaultTooltipText
    }

    fun enable() {
        enablingJob?.cancel()
        enablingJob = scope.launch {
            delay(delayMillis.toLong())
            isEnabled = true
        }
    }

    fun disable() {
        enablingJob?.cancel()
        isEnabled = false
        tooltipText = defaultTooltipText
    }

    // Hides the tooltip once the pointer leaves the bounds of the wrapped content
    fun hideIfNotHovered(globalPosition: Offset) {
        // parentBounds is in window coordinates, so callers must pass window positions. Example:
        // topLeft (100, 40) with size 36×36 and a local event at (40, 10) gives (140, 50); 140 is
        // past the right edge at 136, so the tooltip hides.
        if (!parentBounds.contains(globalPosition)) {
            hide()
        }
    }

    val onPositioned = { coords: LayoutCoordinates -> parentBounds = coords.boundsInWindow() }
    // The local cursor position is what the placement uses to put the popup under the cursor.
    val onEnter = { _: AwaitPointerEventScope, event: PointerEvent -> cursorPosition = event.getPosition(); startShowing() }
    val onMove = { _: AwaitPointerEventScope, event: PointerEvent -> cursorPosition = event.getPosition(); hideIfNotHovered(parentBounds.topLeft + event.getPosition()) }
    val onExit = { _: AwaitPointerEventScope, event: PointerEvent -> hideIfNotHovered(parentBounds.topLeft + event.getPosition()) }

    Box(
        modifier = modifier
            .onGloballyPositioned(onPositioned)
            .onPointerEvent(PointerEventType.Enter, onEvent = onEnter)
            .onPointerEvent(PointerEventType.Move, onEvent = onMove)
            .onPointerEvent(PointerEventType.Exit, onEvent = onExit)
            .pointerInput(Unit) { detectDown { tooltipText = copiedTooltipText } },
    ) {
        content()

        // Both flags are required: the hover delay sets isVisible, and the enable delay sets
        // isEnabled.
        if (isVisible && isEnabled) {
            Popup(
                popupPositionProvider = tooltipPlacement.positionProvider(cursorPosition),
                onDismissRequest = { isVisible = false },
            ) {
                val positionListener = { coords: LayoutCoordinates -> popupPosition = coords.positionInWindow() }
                // The popup reports positions relative to itself, so they are shifted by its
                // window position and then checked against the content's bounds, not the popup's
                // own.
                val moveHandler = { _: AwaitPointerEventScope, event: PointerEvent -> hideIfNotHovered(popupPosition + event.getPosition()) }
                val exitHandler = { _: AwaitPointerEventScope, event: PointerEvent -> hideIfNotHovered(popupPosition + event.getPosition()) }
                Box(
                    Modifier
                        .onGloballyPositioned(positionListener)
                        .onPointerEvent(PointerEventType.Move, onEvent = moveHandler)
                        .onPointerEvent(PointerEventType.Exit, onEvent = exitHandler)
                ) {
                    TextTooltip(tooltipText)
                }
            }
        }
    }

    // Runs on first composition and again on each change of enabled, so a disable cancels any
    // pending enable.
    LaunchedEffect(enabled) {
        if (enabled)
            enable()
        else
            disable()
    }
}

private fun PointerEvent.getPosition(): Offset {
    // Only the first pointer change is read, so with several pointers the others are ignored.
    return changes.first().position
}

// TODO: can take it better somewhere
private fun Modifier.onPointerEvent(
    eventType: PointerEventType,
    pass: PointerEventPass = PointerEventPass.Main,
    onEvent: AwaitPointerEventScope.(event: PointerEvent) -> Unit
) = pointerInput(eventType, pass, onEvent) {
    awaitPointerEventScope {
        while (true) {
            // Every event on the pass is awaited and those of other types are skipped. Nothing is
            // consumed, so other handlers still see the event.
            val event = awaitPointerEvent(pass)
            if (event.type == eventType) {
                onEvent(event)
            }
        }
    }
}

private suspend fun PointerInputScope.detectDown(onDown: (Offset) -> Unit) {
    while (true) {
        awaitPointerEventScope {
            val initialEvent = awaitPointerEvent(PointerEventPass.Initial)
            // A fresh event scope is opened for each event, and only the first pointer that went
            // down in it triggers onDown.
            val downEvent = initialEvent.changes.firstOrNull { it.changedToDown() }
            downEvent?.let { onDown(downEvent.position) }
        }
    }
}
