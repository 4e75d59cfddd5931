package compose.components

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel

/**
 * A tool offered in a Space project's "Clone with" menu.
 */
data class ToolEntryForCloning(
    val applicationIdAndChannel: ApplicationIdAndChannel,
    val name: String,
    val icon: String,
)
