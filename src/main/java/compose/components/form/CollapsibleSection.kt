package compose.components.form

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.fus.FusEnums.UIGenerator

import compose.components.layout.CollapsibleColumn
import compose.components.layout.CollapsibleColumnScope

import jewel.unit

/**
 * Top padding is half the bottom padding: one unit above, two below.
 */
private val DefaultCollapsibleSectionPaddings = PaddingValues(top = 1.unit, bottom = 2.unit)


/**
 * A collapsible section with a title and content.
 *
 * @param title The section title.
 * @param expanded The initial expanded state.
 * @param contentPadding The section content padding.
 * @param accordionSwitchModifier The expand/collapse arrow's [Modifier].
 * @param onExpand The callback to invoke when the section is expanded.
 * @param content The section content.
 */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean = false,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    accordionSwitchModifier: Modifier = Modifier,
    onExpand: (UIGenerator) -> Unit = {},
    content: @Composable CollapsibleColumnScope.() -> Unit,
) {
    // rememberSaveable keeps the open/closed state across recreation; the expanded argument only
    // seeds it on first composition, so later changes to it are ignored.
    var expandedState by rememberSaveable { mutableStateOf(expanded) }
    // Keyed on onExpand so a new callback replaces the lambda; otherwise the old one would keep
    // being invoked.
    val onClick = remember(onExpand) {
        {
            expandedState = !expandedState
            // The state is read after the toggle, so onExpand fires only on a
            // collapsed-to-expanded click, never on collapse.
            if (expandedState) {
                // Every expansion through this overload is reported as a mouse action, whatever
                // input triggered the click.
                onExpand(UIGenerator.MOUSE)
            }
        }
    }
    // Delegates to the stateless overload, which shows whatever expanded value it receives and
    // leaves toggling to onHeaderClick.
    CollapsibleSection(
        title = title,
        expanded = expandedState,
        contentPadding = contentPadding,
        onHeaderClick = onClick,
        accordionSwitchModifier = accordionSwitchModifier,
        content = content,
    )
}

/**
 * A collapsible section with a title and content.
 *
 * @param title The section title.
 * @param expanded Whether the section is expanded.
 * @param contentPadding The section content padding.
 * @param onHeaderClick The callback to invoke when header is clicked.
 * @param accordionSwitchModifier The expand/collapse arrow's [Modifier].
 * @param content The section content.
 */
@Composable
fun CollapsibleSection(
    title: String,
    expanded: Boolean = false,
    contentPadding: PaddingValues = DefaultCollapsibleSectionPaddings,
    onHeaderClick: () -> Unit,
    accordionSwitchModifier: Modifier = Modifier,
    content: @Composable CollapsibleColumnScope.() -> Unit,
) = CollapsibleColumn(
    title = title,
    onHeaderClick = onHeaderClick,
    modifier = Modifier.padding(top = 2.25.unit),
    titleContentColor = LocalContentColor.current,
    expanded = expanded,
    accordionSwitchModifier = accordionSwitchModifier,
) {
    // contentPadding wraps only the content, not the header.
    Column(
        modifier = Modifier.padding(contentPadding),
    ) {
        content()
    }
}
