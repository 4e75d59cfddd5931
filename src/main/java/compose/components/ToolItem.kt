package compose.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

/**
 * One installed tool of the tools list: [onClick] launches it (also run by Enter on the selected
 * row), [content] draws it as selected and/or draggable and reports an uninstall request.
 */
class ToolItem(
    val key: ApplicationIdAndChannel,
    val onClick: () -> Unit,
    val content: @Composable (selected: Boolean, draggable: Boolean, onUninstalling: (ToolUninstallInfo?) -> Unit) -> Unit,
)
