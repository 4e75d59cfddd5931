/*
 * Shows a help popup next to an anchor when the pointer hovers over it. The stateless ContextHelp
 * handles hover timing and draws the popup with DropdownMenu, while the caller owns the expanded
 * flag. The stateful overload keeps that flag itself and uses the help icon as the anchor.
 * TextWithContextHelp puts that icon inline after a string. Entering the anchor asks to open after
 * 400 ms and leaving it asks to close after 400 ms, so a quick pass over the icon does nothing.
 */
package compose.components.form

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.DropdownMenu
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import compose.components.decorations.keyboardActions

import jewel.Icon
import jewel.unit
import jewel.icons.icon.ContextHelp

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import unnamed.SECONDARY_TEXT_COLOR

@Composable
fun ContextHelp(
    contentDescription: String,
    modifier: Modifier = Modifier,
    imageSize: Dp = ContextHelpImageSize,
    size: Dp = Dp.Unspecified,
    tint: Color = SECONDARY_TEXT_COLOR.current,
    helpContent: @Composable () -> Unit,
) {

    // The expanded flag lives here, and both callbacks are remembered against the same state
    // object, so they stay the same lambda instances across recompositions.
    val expandedState = remember { mutableStateOf(false) }
    val onOpenRequest = remember(expandedState) { { expandedState.value = true } }
    val onDismissRequest = remember(expandedState) { { expandedState.value = false } }

    ContextHelp(
        expanded = expandedState.value,
        onOpenRequest = onOpenRequest,
        onDismissRequest = onDismissRequest,
        tooltip = helpContent,
        modifier = modifier
    ) {
        Icon(
            imageVector = jewel.icons.Icon.ContextHelp,
            contentDescription = contentDescription,
            imageSize = imageSize,
            boxSize = size,
            tint = tint
        )
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ContextHelp(
    expanded: Boolean,
    onOpenRequest: () -> Unit,
    onDismissRequest: () -> Unit,
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset(0.dp, 0.5.unit),
    tooltipStyle: TextStyle = MaterialTheme.typography.body2,
    anchor: @Composable () -> Unit,
) {

    // Coroutines launched in this scope are cancelled when this composable leaves the composition,
    // so a pending open or close never fires after it is gone.
    val scope = rememberCoroutineScope()
    // Remembered, so a pending job started before a recomposition can still be cancelled by a
    // later enter or exit.
    var openingJob: Job? by remember { mutableStateOf(null) }
    var closingJob: Job? by remember { mutableStateOf(null) }

    Box {
        // Hovering the anchor opens the tooltip after a delay, leaving it closes the tooltip after a delay
        Box(Modifier.pointerMoveFilter(
            onExit = {
                openingJob?.cancel()
                closingJob = scope.launch { delayOnDismissRequest(onDismissRequest) }
                return@pointerMoveFilter false
            },
            onEnter = {
                closingJob?.cancel()
                openingJob = scope.launch { delayOnOpenRequest(onOpenRequest) }
                return@pointerMoveFilter false
            },
        )) {
            anchor()
        }

        // The menu is shown only while expanded is true. Clicking outside and pressing Escape both
        // go through onDismissRequest, and the width is capped at 308 dp.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = onDismissRequest,
            modifier = modifier
                .padding(horizontal = 1.unit)
                .widthIn(max = 308.dp)
                .keyboardActions(onEscape = onDismissRequest),
            offset = offset,
        ) {

            // Moving from the anchor into the popup triggers the anchor's exit, which schedules a
            // close. Entering the popup cancels that close and reopens at once, so the popup stays
            // up while the pointer is on it. Leaving the popup schedules a new close.
            Box(Modifier.pointerMoveFilter(
                onExit = {
                    closingJob = scope.launch { delayOnDismissRequest(onDismissRequest) }
                    return@pointerMoveFilter false
                },
                onEnter = {
                    closingJob?.cancel()
                    onOpenRequest()
                    return@pointerMoveFilter false
                },
            )) {
                // The tooltip gets body2 text, or the given style, drawn in the onSurface colour
                // at high alpha, whatever locals surround the anchor.
                CompositionLocalProvider(
                    LocalTextStyle provides tooltipStyle,
                    LocalContentColor provides MaterialTheme.colors.onSurface,
                    LocalContentAlpha provides ContentAlpha.high,
                ) {
                    tooltip()
                }
            }

        }
    }
}

@Composable
fun TextWithContextHelp(
    text: String,
    helpIconDescription: String,
    modifier: Modifier = Modifier,
    helpContent: @Composable () -> Unit
) {
    // The placeholder width is the icon size plus the indent, and the dp number is reused as sp.
    // For example, 2.unit plus 1.unit gives the numeric value of 3.unit in sp. The height is the
    // icon size alone.
    val inlineContent = remember {
        val indent: Dp = 1.unit
        mutableStateMapOf(
            "help" to InlineTextContent(
                Placeholder(
                    width = (ContextHelpImageSize + indent).value.sp,
                    height = ContextHelpImageSize.value.sp,
                    PlaceholderVerticalAlign.TextCenter
                )
            ) {
                // The Spacer draws the indent inside the placeholder, so the icon sits one unit
                // after the text.
                Row(verticalAlignment = Alignment.Top) {
                    Spacer(Modifier.width(indent))
                    ContextHelp(
                        contentDescription = helpIconDescription,
                        size = ContextHelpSize,
                        helpContent = helpContent
                    )
                }
            }
        )
    }
    Text(
        buildAnnotatedString {
            append(text)
            // The id "help" must match the key in inlineContent, or no icon is drawn in this slot.
            appendInlineContent("help")
        },
        modifier = modifier,
        inlineContent = inlineContent,
    )
}

/**
 * delay can be cancelled, so cancelling the job during the 400 ms wait means onOpenRequest is
 * never called.
 */
internal suspend inline fun delayOnOpenRequest(onOpenRequest: () -> Unit) {
    delay(400)
    onOpenRequest()
}

/**
 * This uses the same 400 ms wait as opening. A close cancelled while waiting never calls
 * onDismissRequest.
 */
internal suspend inline fun delayOnDismissRequest(onDismissRequest: () -> Unit) {
    delay(400)
    onDismissRequest()
}

/**
 * ContextHelpImageSize is the drawn image size, and ContextHelpSize is the icon's box size when
 * shown inline.
 */
val ContextHelpImageSize = 2.unit
val ContextHelpSize = 3.unit
