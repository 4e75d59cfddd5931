/*
 * Row content keeping one remembered visibility flag that is shared by the opening button and the
 * dialog's two action handlers; the dialog is composed only while that flag is true.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import compose.components.Dialog
import jewel.Button

// Row content with a button that shows a dialog; both dialog actions hide it again
internal val dialogRowContent: @Composable RowScope.() -> Unit = {
    val dialogVisibleState = remember { mutableStateOf(false) }
    if (dialogVisibleState.value) {
        // Arguments are positional, so reordering them would bind the strings and handlers to
        // different parameters of Dialog.
        Dialog(
            "Text",
            "OK",
            KitchenSinkCloseDialog(dialogVisibleState),
            Modifier,
            "Title",
            "Cancel",
            KitchenSinkDismissDialog(dialogVisibleState)
        )
    }
    Button(
        "Open dialog",
        KitchenSinkOpenDialog(dialogVisibleState),
        enabled = true
    )
}
