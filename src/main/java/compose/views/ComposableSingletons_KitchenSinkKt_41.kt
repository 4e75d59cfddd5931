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
    var dialogVisibleState by remember { mutableStateOf(false) }
    if (dialogVisibleState) {
        // Positional arguments are, in order: body text, confirm label, confirm action, modifier,
        // title, dismiss label, dismiss action. Both actions reset the same remembered flag, so
        // either one closes the dialog.
        Dialog(
            "Text",
            "OK",
            { dialogVisibleState = false },
            Modifier,
            "Title",
            "Cancel",
            { dialogVisibleState = false }
        )
    }
    Button(
        "Open dialog",
        { dialogVisibleState = true },
        enabled = true
    )
}
