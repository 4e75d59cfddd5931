/*
 * Link that hands the tool's full path to the OS integration manager to open.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import compose.components.LinkButton
import compose.components.layout.VerticalZebraScope
import name.kropp.kotlinx.gettext.I18n

internal class ShowPathLink(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
    private val tool: ApplicationManagerModelLocalEntryModel
) {
    @Composable
    operator fun VerticalZebraScope.invoke() {
        // openPath is called directly in the click handler, with no coroutine, and the link can
        // only be composed inside a VerticalZebraScope.
        LinkButton(i18n.tr("Show…"), onClick = { osIntegration.openPath(tool.fullPath) })
    }
}
