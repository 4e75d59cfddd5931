/*
 * Shows one leftover IDE directory as a clickable row of secondary text holding its absolute path.
 * The pointer is a hand over the row, and a remembered hover flag turns the underline on. The
 * click handler comes from leftoverClickAction. It logs a counter event, then opens the path on
 * the IO dispatcher in the given scope, so the composable never waits on the file manager.
 */
package compose.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerMoveFilter
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.decorations.SecondaryText

import jewel.NoIndication

import kotlinx.coroutines.CoroutineScope
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the row's data and collaborators; because invoke is an operator, callers emit the row by
 * calling the instance like a function.
 */
internal class LeftoverDirectoryRow(
    private val leftoverIDEDirectoryInfo: LeftoverIDEDirectoryInfo,
    private val statisticsManager: StatisticsManager,
    private val localScope: CoroutineScope,
    private val osIntegrationManager: OSIntegrationManager
) {

    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        // Remembered so the hover flag survives recomposition; onEnter sets it to true and the
        // same state object is handed to the exit handler.
        val hovered = remember { mutableStateOf(false) }
        // Kept in remember so clickable gets the same interaction source on every recomposition.
        val interactionSource = remember { MutableInteractionSource() }

        // Example: when the pointer enters, hovered becomes true, recomposition runs and the text
        // gets Underline; otherwise it gets None.
        val textDecoration = if (hovered.value) TextDecoration.Underline else TextDecoration.None
        // The same absolute path is shown as text and passed to the click action, so the row opens
        // exactly the path it displays.
        val configDir = leftoverIDEDirectoryInfo.directory.absolutePath

        // onEnter returns false so the move event is not reported as consumed by this filter.
        Row(
            modifier = Modifier
                .pointerHoverIcon(PointerIcon.Hand)
                .pointerMoveFilter(
                    onEnter = { hovered.value = true; false },
                    onExit = ResetHoveredAction(hovered)
                )
                .clickable(interactionSource, NoIndication, onClick = leftoverClickAction(
                    statisticsManager,
                    configDir,
                    localScope,
                    osIntegrationManager,
                )),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            SecondaryText(
                text = configDir,
                style = MaterialTheme.typography.body2.copy(
                    textDecoration = textDecoration,
                )
            )
        }
    }
}

/**
 * Opens the directory in the file manager, off the UI thread, and logs the click.
 */
private fun leftoverClickAction(
    statisticsManager: StatisticsManager,
    configDir: String,
    localScope: CoroutineScope,
    osIntegrationManager: OSIntegrationManager,
): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.leftoverIDEDirectories) {
        // Logging runs on the clicking thread before the open is launched, so the event is
        // recorded whatever happens to openPath.
        action = FusEnums.UIAction.SHOW
        generator = FusEnums.UIGenerator.MOUSE
    }
    localScope.launch(Dispatchers.IO) { osIntegrationManager.openPath(configDir) }
}
