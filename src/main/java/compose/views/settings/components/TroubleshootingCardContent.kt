/*
 * Draws the troubleshooting text and handles the pointer on its copy button. All of the handler
 * objects are connected through shared mutable states. The layout handler stores each text layout.
 * The hover handler reads that layout to recolour the link, switch the cursor and set the button
 * flag. The exit handler resets the cursor, and the tap handler reads the same layout to copy a
 * login URL. The cursor is read from state during composition and applied through Modifier.cursor,
 * so any change a handler makes causes a recomposition with the new cursor.
 */
package compose.views.settings.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import components.CopyToClipboardScope
import compose.jewel.cursor

internal class TroubleshootingCardContent(
    private val troubleshootText: AnnotatedString,
    private val layoutResultState: androidx.compose.runtime.MutableState<androidx.compose.ui.text.TextLayoutResult?>,
    private val colorState: androidx.compose.runtime.MutableState<Color>,
    private val linkHoverColor: Color,
    private val cursorState: androidx.compose.runtime.MutableState<PointerIcon>,
    private val copyButtonEnabledState: androidx.compose.runtime.MutableState<Boolean>,
    private val linkColor: Color,
    private val jba: JetBrainsAccountProvider,
) : @Composable (CopyToClipboardScope) -> Unit {

    @Composable
    override fun invoke(copyToClipboardScope: CopyToClipboardScope) = composeTroubleshootingCardContent(copyToClipboardScope)

    /**
     * pointerMoveFilter is an experimental API, so the opt-in is required for it to compile.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    private fun composeTroubleshootingCardContent(copyToClipboardScope: CopyToClipboardScope) {
        val cursor = cursorState.value
        val cursorModifier = Modifier.cursor(cursor)

        // Every hover input is a key, so the same handler object is kept across recompositions and
        // is rebuilt only when one of these values changes.
        val onHover = remember(
            layoutResultState,
            troubleshootText,
            colorState,
            linkHoverColor,
            cursorState,
            copyButtonEnabledState,
            linkColor,
        ) {
            TroubleshootingHoverHandler(
                troubleshootText,
                linkHoverColor,
                linkColor,
                layoutResultState,
                colorState,
                cursorState,
                copyButtonEnabledState,
            )
        }
        val onExit = remember(cursorState) { ResetCursorHandler(cursorState) }

        // The move and exit handlers are added on top of the cursor modifier, and the tap
        // detection below is chained after them.
        val moveModifier = cursorModifier.pointerMoveFilter(
            onMove = onHover,
            onExit = onExit,
        )
        // A tap on the copy button restarts the login and copies its URL
        val clickModifier = moveModifier.pointerInput(troubleshootText.text) {
            // The gesture block restarts only when the plain string changes. If only the styles of
            // the AnnotatedString change, the block is not restarted.
            detectTapGestures(
                onTap = CopyLoginUrlHandler(
                    troubleshootText,
                    jba,
                    copyToClipboardScope,
                    layoutResultState,
                )
            )
        }

        // The layout result must be stored before any hover or tap can find the button, because
        // until the first layout the state holds null.
        val onTextLayout = remember(layoutResultState) {
            TroubleshootingLayoutHandler(layoutResultState)
        }

        androidx.compose.material.Text(
            text = troubleshootText,
            modifier = clickModifier,
            onTextLayout = onTextLayout,
        )
    }
}
