package compose.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.demo.localI18n
import com.jetbrains.toolbox.i18n.i18n
import compose.components.decorations.rememberResettableState
import compose.components.layout.ItemMenu
import compose.components.layout.ItemSize
import compose.components.layout.ItemTitle
import compose.components.layout.SmallItem
import compose.views.tools.available.ToolOverviewTabs
import jewel.DropdownItem
import jewel.ImageFromDataUrl
import navigation.Screen
import navigation.localNavigator

/**
 * Menu of actions for a tool from the remote feed, each of which navigates to that tool's overview
 * screen.
 */
@Composable
fun AvailableToolMenu(
    entry: ApplicationManagerModelRemoteEntryModel
) {
    val navigator = localNavigator.current
    val i18n = localI18n.current

    val toolFeed = entry.feedItem
    val toolName = toolFeed.name
    // Menu items are matched by their data string, not their label, so translated labels do not
    // affect which branch runs; a data value with no branch does nothing.
    ItemMenu(
        title = i18n.tr("Tool actions"),
        menuItems = listOf(
            DropdownItem(
                label = i18n.tr("About {{toolName}}", "toolName" to toolName),
                data = "about"
            ),
            DropdownItem(
                label = i18n.tr("Available versions"),
                data = "available-versions"
            )
        ),
        onMenuItemClicked = { value ->
            when (value) {
                "available-versions" -> navigator.navigate(
                    Screen.AvailableTool(
                        toolType = toolFeed.applicationType,
                        toolName = toolName,
                        initialSelectedTab = ToolOverviewTabs.Versions
                    )
                )

                "about" -> {
                    // Both entries open the same AvailableTool screen for this tool; only the
                    // initial tab differs, Overview here and Versions for "available-versions".
                    navigator.navigate(
                        Screen.AvailableTool(
                            toolType = toolFeed.applicationType,
                            toolName = toolName,
                            initialSelectedTab = ToolOverviewTabs.Overview
                        )
                    )
                }
            }
        },
        modifier = Modifier.testTag("availableToolMenu")
    )
}

@Composable
fun ChildTool(
    openItem: ToolOpenItem,
    onLaunch: () -> Unit
) {
    val title = openItem.feedItem.name

    // Set on launch; resets to false on its own after the delay.
    var opening by rememberResettableState(initial = false, delayMillis = 3_000L)

    // Clicking sets opening before calling onLaunch, so the subtitle shows "opening…" at once;
    // repeated clicks keep it true and call onLaunch again each time.
    SmallItem(
        infoSlot = {
            ItemTitle(
                title = title,
                subtitle = if (opening) i18n.tr("opening…") else null
            )
        },
        onClick = {
            opening = true
            onLaunch()
        },
        toolbarSlot = { size ->
            Box(
                modifier = Modifier.width(ItemSize.L.iconSize),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The icon keeps the size the toolbar passes in, but it sits in a box as wide as a
                // large item's icon and is aligned to its end, so smaller icons line up on the
                // right.
                ImageFromDataUrl(
                    dataUrl = openItem.feedItem.iconUrl,
                    contentDescription = title + " icon",
                    modifier = Modifier.size(size)
                )
            }
        }
    )
}
