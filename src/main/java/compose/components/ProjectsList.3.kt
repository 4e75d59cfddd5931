package compose.components

import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localSettingsManager
import com.jetbrains.toolbox.demo.localThemeManager
import compose.components.layout.MiddleItem
import compose.jewel.HotkeyEffect
import compose.navigation.projectAddToFavorites
import compose.navigation.projectHide
import jewel.ImageFromDataUrl
import jewel.getUnit
import unnamed.DisposableShortcutSubscription
import unnamed.breakable

// Draws one project row with its icon, title, favorite action, menu and path.
@Composable
fun Project(localProject: LocalProject, current: Boolean, opening: Boolean, onClick: () -> Unit, titleContent: @Composable (String) -> Unit) {
    val themeManager = localThemeManager.current
    val settingsManager = localSettingsManager.current
    val i18n = localI18n.current
    val hovered = remember { mutableStateOf(false) }
    // Computed only on first composition at this position; a later change to
    // localProject.displayPath here is not picked up.
    val displayPath = remember { mutableStateOf(localProject.displayPath.breakable()) }
    val unit = Unit
    // Only the selected row registers the hide shortcut, so the key acts on that one project and
    // never on every row in the list.
    if (current) DisposableShortcutSubscription(unit) { addShortcut(projectHide) { settingsManager.hideProject(localProject) } }

    // Collecting the theme flow redraws the row with the matching icon when the theme changes.
    val iconUrl = localProject.getIconUrl(themeManager.isDarkTheme().collectAsState().value)
    val modifier = if (current) Modifier.testTag("Selected") else Modifier

    // The favorite action shows only while the row is hovered or selected.
    MiddleItem({ titleContent(localProject.name) }, modifier, onClick, current, hovered, { size -> ImageFromDataUrl(iconUrl, i18n.tr("Project icon"), Modifier.size(size)) }, null, { Row { if (hovered.value || current) { val onFavoriteClick: () -> Unit = { settingsManager.toggleFavorite(localProject) }
        val tooltipText: String = if (localProject.favorite) i18n.tr("Remove from favorites") else i18n.tr("Add to favorites")
        // The favorite hotkey is bound only for the selected row, matching the hide shortcut.
        if (current) HotkeyEffect(projectAddToFavorites, onFavoriteClick)
        TooltipArea({ favoriteTooltip(current,tooltipText) }) { favoriteTooltipContent(localProject, tooltipText, onFavoriteClick) }
        Spacer(Modifier.width(getUnit(0.25))) }
        ProjectMenu(localProject) } }, { ProjectDescription(displayPath.value, opening) })
}
