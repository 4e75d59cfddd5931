package compose.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.i18n.i18n
import jewel.ButtonWithContent
import jewel.DropdownItem
import jewel.Dropdown
import jewel.ImageFromDataUrl
import jewel.NoIndication
import jewel.unit
import kotlinx.coroutines.launch

@Composable
private fun SpaceCloneMenu(project: RemoteProject, isAlreadyCloned: Boolean) {
    // Both casts throw ClassCastException if the provided manager or its state is of another type.
    val clientManager = (LocalApplicationManager.current as ApplicationManager)
    val modelJson = clientManager.state.value as ModelJson
    // Only tools built on the IntelliJ platform can clone a project
    val items = modelJson
        .local
        .plus(modelJson.manual)
        .map {
            // Entries without intelliJPlatform become null and are dropped by mapNotNull; local
            // tools keep their place before manual ones in the menu.
            when (it.feedItem.intelliJPlatform) {
                null -> null
                else -> ToolEntryForCloning(
                    idAndChannel = ApplicationIdAndChannel(
                        it.feedItem.applicationType,
                        it.channelId
                    ),
                    name = it.name,
                    icon = it.feedItem.iconUrl
                )
            }
        }
        .mapNotNull { it }

    val text = if (isAlreadyCloned) i18n.tr("Clone again with:") else i18n.tr("Clone with:")
    // The header entry is first and carries no tool; its ToolEntryForCloning exists only because
    // every DropdownItem takes a value.
    val dropdownItems = listOf(
        DropdownItem(
            text,
            ToolEntryForCloning(ApplicationIdAndChannel("", ""), "", ""),
            isHeader = true
        )
    ) + items.map { entry ->
        DropdownItem(
            entry,
            content = {
                ImageFromDataUrl(
                    entry.icon,
                    contentDescription = "Icon",
                    modifier = Modifier
                        .size(3.unit)
                )
                Spacer(
                    Modifier.width(1.unit)
                )
                Text(entry.name)
            }
        )
    }

    // The same state is read by Dropdown and toggled by the button.
    val expanded = remember { mutableStateOf(false) }

    Dropdown(
        dropdownItems,
        { depot: ToolEntryForCloning ->
            clientManager.launch {
                // Cloning runs in a coroutine on the manager, so the selection callback returns
                // without waiting for it.
                clientManager.cloneProject(depot, project)
            }
        },
        modifier = Modifier
            .testTag("Clone dropdown"),
        expanded = expanded,
        indication = NoIndication,
    ) {
        // Keyed on expanded, so the toggle lambda is reused across recompositions.
        ButtonWithContent(
            remember(expanded) { { expanded.value = !expanded.value } },
            contentPadding = PaddingValues(
                start = 2.unit,
                top = 0.unit,
                end = 1.75.unit,
                bottom = 0.unit
            ),
        ) {
            Text(i18n.tr("Clone"))
        }
    }
}
