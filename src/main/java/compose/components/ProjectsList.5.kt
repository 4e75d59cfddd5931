package compose.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.demo.localOsIntegration
import com.jetbrains.toolbox.demo.localSettingsManager
import compose.components.layout.ItemMenu
import compose.navigation.projectHide
import compose.views.MenuItemWithHotkey
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import jewel.getUnit
import jewel.icons.Icon as JewelIcon
import jewel.icons.icon.Checkmark
import kotlinx.coroutines.flow.update

/**
 * Menu of actions for one project: hide it, reveal it in the file manager, or pick its default
 * open item.
 */
@Composable
private fun ProjectMenu(localProject: LocalProject) {
    val settingsManager = localSettingsManager.current
    val i18n = localI18n.current
    // Read once so the checkmark and the later default check compare against the same key.
    val defaultOpenItemKey = localProject.defaultOpenItemKey()

    // The "Open with" section appears only when there are at least two open items; otherwise there
    // is nothing to choose and the menu has no such section.
    val openWithItems = if (localProject.openItems.count() > 1) {
        listOf(
            DropdownItem.delimiter,
            DropdownItem(i18n.tr("Open with:"), "", isHeader = true)
        ) + localProject.openItems.map { openItem ->
            val isDefault = openItem.key == defaultOpenItemKey
            // The current default is read-only and drawn with a dimmed icon, so choosing it again
            // has no effect.
            DropdownItem(openItem.key, readOnly = isDefault) {
                val alpha = if (isDefault) ContentAlpha.medium else 1f
                ImageFromDataUrl(
                    openItem.iconUrl,
                    "Icon",
                    modifier = Modifier.size(getUnit(3)),
                    alpha = alpha
                )
                Spacer(Modifier.width(getUnit(1)))
                // A fixed title width puts every row's checkmark column at the same position.
                Text(
                    openItem.title,
                    modifier = Modifier.requiredWidth(192.dp)
                )
                Spacer(Modifier.width(getUnit(1)))
                val modifier = Modifier.size(getUnit(2))
                if (openItem.key == defaultOpenItemKey) {
                    Icon(
                        JewelIcon.Checkmark,
                        contentDescription = "Selected",
                        modifier = modifier
                    )
                } else {
                    // An empty spacer the same size as the checkmark keeps the rows aligned
                    // whether or not they are the default.
                    Spacer(modifier = modifier)
                }
            }
        }
    } else emptyList()

    val osIntegrationManager = localOsIntegration.current
    val allItems = listOf(
        DropdownItem("hide") {
            MenuItemWithHotkey(
                i18n.tr("Hide project from {{appName}}", "appName" to "Toolbox App"),
                projectHide
            )
        },
        DropdownItem(
            i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
            "open"
        )
    ) + openWithItems

    ItemMenu(
        i18n.tr("Project actions"), allItems
    ) {
        // The callback receives the selected item's key. "hide" and "open" are matched before the
        // open-item keys.
        when (it) {
            "hide" -> settingsManager.settings.update { s ->
                s.markProjectHidden(
                    localProject.path, true
                )
            }

            "open" -> osIntegrationManager.openPath(localProject.path)
            else -> {
                // Any other key picks an open item as the project's new default
                localProject.openItems.find { oi -> oi.key == it }?.takeIf { oi ->
                    oi.key != defaultOpenItemKey
                }?.let { oi ->
                    settingsManager.settings.update { s ->
                        s.setProjectDefaultOpenItem(
                            localProject.path,
                            ApplicationIdAndChannel(
                                oi.applicationType,
                                oi.channelId
                            )
                        )
                    }
                }
            }
        }
    }
}
