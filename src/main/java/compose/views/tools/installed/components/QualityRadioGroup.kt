/*
 * Renders a radio group of a tool's update quality levels and saves the user's choice. Each level
 * becomes a RadioItem with translated name and description, and the level currently marked
 * selected is preselected. Picking a level hands it to QualityChangeHandler, which starts
 * saveQualityChannel in a coroutine on the application manager.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolUpdateQualityLevel
import kotlinx.coroutines.launch
import jewel.RadioButtonGroup
import jewel.RadioItem
import name.kropp.kotlinx.gettext.I18n
import unnamed.WARNING_TEXT_COLOR

@Composable
fun RowScope.QualityRadioGroup(tool: ApplicationManagerModelLocalEntryModel, i18n: I18n, applicationManager: ApplicationManager) {
    val levels = tool.filter.quality.levels
    // The last quality level is shown in the warning color
    val warnLevel = levels.last()
    val radioItems = levels.map { level ->
        val color: Color? = if (level.item.order == warnLevel.item.order) {
            WARNING_TEXT_COLOR.current
        } else {
            null
        }
        RadioItem(i18n.tr(level.item.name), level, i18n.tr(level.item.description), color)
    }
    // Null when no level is selected, leaving the group with no preselection.
    val current = levels.firstOrNull {
        it.selected
    }
    RadioButtonGroup(radioItems, current, Modifier.padding(start = 20.dp), QualityChangeHandler(applicationManager, tool))
}

/**
 * Saves the chosen quality level in the application manager's scope.
 */
private class QualityChangeHandler(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
) : (ToolUpdateQualityLevel) -> Unit {
    override fun invoke(level: ToolUpdateQualityLevel) {
        // Returns at once; the save runs later in the manager's coroutine scope.
        applicationManager.launch { saveQualityChannel(tool, applicationManager, level) }
    }
}
