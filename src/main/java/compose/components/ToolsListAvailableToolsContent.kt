/*
 * Composable content that renders one AvailableTool entry per remote tool, in list order, passing
 * each the current toggling flag and the install callback.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import compose.components.layout.CollapsibleColumnScope

internal class ToolsListAvailableToolsContent(
    private val availableTools: List<ApplicationManagerModelRemoteEntryModel>,
    private val onToolInstalling: () -> Unit,
    private val togglingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(collapsibleColumn: CollapsibleColumnScope) {
        // The third argument is false only for the first tool (index 0) and true for every later
        // one.
        availableTools.forEachIndexed { idx, tool ->
            AvailableTool(
                tool,
                togglingState.value,
                idx > 0,
                onToolInstalling
            )
        }
    }
}
