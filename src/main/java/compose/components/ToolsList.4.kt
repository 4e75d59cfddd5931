package compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.jewel.HotkeyEffect
import compose.navigation.updateSelectedTool
import jewel.ImageFromDataUrl
import jewel.getUnit

@Composable
fun ToolIcon(iconUrl: String, size: Dp, toolName: String) {
    val i18n = LocalI18n.current
    ImageFromDataUrl(
        iconUrl,
        i18n.tr("{{toolName}} logo", "toolName" to toolName),
        Modifier.size(size)
    )
}

@Composable
fun Tool(
    title: String,
    iconUrl: String,
    modifier: Modifier = Modifier,
    titleDescription: String? = null,
    isNew: Boolean = false,
    isSelected: Boolean = false,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    // Adapts the URL-based overload to the slot-based one; the icon lambda receives the size
    // chosen by that overload.
    Tool(
        title,
        modifier,
        { ToolIcon(iconUrl, it, title) },
        titleDescription,
        isNew,
        isSelected,
        isDraggable,
        onClick,
        description,
        action
    )
}

@Composable
fun InstalledTool(
    entry: ApplicationManagerModelLocalEntryModel,
    draggable: Boolean,
    selected: Boolean,
    available: Boolean,
    opening: Boolean,
    suppressOnboarding: Boolean,
    onClick: (() -> Unit)?,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val applicationManager = LocalApplicationManager.current
    val progress = entry.progress
    val defaultUpdate = entry.defaultUpdate
    val settings = entry.settings

    // An empty or missing custom name falls back to the feed item's name, so the title is never
    // blank because of settings.
    Tool(
        settings?.customName.ifNullOrEmpty(entry.feedItem.name),
        entry.feedItem.iconUrl,
        titleDescription = translateVendor(entry.feedItem.vendor),
        isSelected = selected,
        isDraggable = draggable,
        onClick = onClick,
        description = {
            ToolDescription(entry, opening)
        },
        action = {
            if (defaultUpdate != null && progress == null) {
                // Built once and shared by both the hotkey and the button, so either path triggers
                // the same update of this entry.
                val updateApplication = { applicationManager.update(entry) }
                // The hotkey is registered only for the selected tool, so one key press never
                // updates several listed tools at once.
                if (selected) {
                    HotkeyEffect(updateSelectedTool, updateApplication)
                }
                UpdateButton(
                    defaultUpdate,
                    updateApplication,
                    Modifier.padding(end = getUnit(0.5))
                ) {
                    BasicText(defaultUpdate.version)
                }
            }

            InstalledToolMenu(entry, available, suppressOnboarding, onUninstalling)
        }
    )
}
