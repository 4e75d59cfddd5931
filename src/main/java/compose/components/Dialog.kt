/*
 * Builds a 440 dp Material AlertDialog with a primary button, an optional dismiss button, an
 * optional footer row and caller content, and tells each callback whether the action came from the
 * keyboard or the mouse. The first Dialog does all the layout. The text overload wraps a plain
 * string as content and passes its other arguments through. DialogShape gives the medium theme
 * shape with its own corner radius.
 */
package compose.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.AlertDialog
import androidx.compose.material.ContentAlpha
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.FusEnums
import compose.components.decorations.keyboardActions
import jewel.Button
import jewel.dialogText
import jewel.dialogTitle
import jewel.unit
import unnamed.DIALOG_BACKGROUND
import unnamed.SECONDARY_TEXT_COLOR

/**
 * The enabled flag gates the primary action on both paths: the keyboard handler checks it, and the
 * button receives it. Dismiss requests from the dialog itself, such as clicking outside it, are
 * reported as MOUSE.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (FusEnums.UIGenerator) -> Unit = {},
    footerContent: @Composable (RowScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The keyboard lambdas are remembered and keyed on the callbacks, and the primary one also on
    // enabled. That way a new lambda is built only when something it captures changes.
    AlertDialog(
        // Enter triggers the primary action, Escape the dismiss action.
        modifier = modifier.width(440.dp).keyboardActions(
            remember(onPrimaryAction, enabled) { { if (enabled) onPrimaryAction(FusEnums.UIGenerator.KEYBOARD) } },
            remember(onDismissAction) { { onDismissAction(FusEnums.UIGenerator.KEYBOARD) } },
        ),
        title = title?.let {
            {
                Text(
                    it,
                    color = MaterialTheme.colors.onSurface,
                    style = MaterialTheme.typography.dialogTitle,
                )
            }
        },
        backgroundColor = DIALOG_BACKGROUND.current,
        contentColor = SECONDARY_TEXT_COLOR.current,
        onDismissRequest = remember(onDismissAction) { { onDismissAction(FusEnums.UIGenerator.MOUSE) } },
        buttons = {
            Column(Modifier.padding(start = 3.unit, end = 3.unit, bottom = 3.unit)) {
                Row {
                    Button(
                        primaryButton,
                        remember(onPrimaryAction) { { onPrimaryAction(FusEnums.UIGenerator.MOUSE) } },
                        Modifier.testTag(DialogTestTags.primaryButton),
                        enabled = enabled,
                        primary = true,
                    )
                    // The dismiss button appears only when a label is given. Escape and outside
                    // dismiss requests still call onDismissAction when it is absent.
                    if (dismissButton != null) {
                        Spacer(Modifier.width(1.unit))
                        Button(
                            dismissButton,
                            remember(onDismissAction) { { onDismissAction(FusEnums.UIGenerator.MOUSE) } },
                            Modifier.testTag(DialogTestTags.secondaryButton),
                        )
                    }
                }
                // When there is a footer, it sits 2.5 units below the button row and uses body2 as
                // its default text style.
                if (footerContent != null) {
                    Spacer(Modifier.height(2.5.unit))
                    Row {
                        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                            footerContent()
                        }
                    }
                }
            }
        },
        text = {
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.dialogText,
                LocalContentAlpha provides ContentAlpha.high,
            ) {
                content()
            }
        },
    )
}

/**
 * This overload has no enabled parameter, so the inner Dialog always runs with its default of
 * true.
 */
@Composable
fun Dialog(
    text: String,
    primaryButton: String,
    onPrimaryAction: (FusEnums.UIGenerator) -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    dismissButton: String? = null,
    onDismissAction: (FusEnums.UIGenerator) -> Unit = {},
    footerContent: @Composable (RowScope.() -> Unit)? = null,
) {
    Dialog(
        primaryButton,
        onPrimaryAction,
        modifier,
        title = title,
        dismissButton = dismissButton,
        onDismissAction = onDismissAction,
        footerContent = footerContent,
    ) {
        Text(text)
    }
}

/**
 * Copies the theme's medium shape and sets all four corners to 1.25 units.
 */
@Composable
fun DialogShape(): CornerBasedShape =
    MaterialTheme.shapes.medium.copy(CornerSize(1.25.unit))
