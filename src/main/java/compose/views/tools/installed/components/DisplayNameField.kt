/*
 * Editable input for an installed tool's display name: it shows the custom name from the tool's
 * settings, or empty text when there are none or no name, and saves each edit.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import jewel.Input
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

internal class DisplayNameField(
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val i18n: I18n,
    private val applicationManager: ApplicationManager
) {
    @Composable
    operator fun RowScope.invoke() {
        // Blank input is passed on as null instead of an empty string, and every change launches
        // its own save coroutine in the application manager's scope.
        Input(tool.settings?.customName.orEmpty(),
            label = i18n.tr("Display name"),
            onValueChange = {
                val value = it.ifBlank { null }
                applicationManager.launch { configurationSectionSaveNewValue(applicationManager, tool, value) }
            })
    }
}
