/*
 * Replaces the shared uninstall-info state with each value passed in; this class never clears it
 * to null.
 */
package compose.components

import androidx.compose.runtime.MutableState

internal class UninstallingToolSetter(
    private val uninstallingToolState: MutableState<ToolUninstallInfo?>,
) : (ToolUninstallInfo) -> Unit {
    override fun invoke(info: ToolUninstallInfo) {
        uninstallingToolState.value = info
    }
}
