/*
 * Draws a header above an area that switches between collapsed and expanded content. The String
 * overload wraps the title in Text and passes everything to the slot overload. That overload gives
 * the expanded content a remembered scope object. When AccordionSwitch finishes animating, the
 * scope scrolls the whole column into view if the column ended expanded. Neither overload keeps an
 * expanded state: header and switch read the `expanded` argument, and any toggling is up to the
 * caller's onHeaderClick.
 */
package compose.components.layout

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import compose.components.ColumnHeader
import jewel.unit
import kotlinx.coroutines.launch
import unnamed.SECONDARY_TEXT_COLOR

/**
 * Shows a plain-text title and leaves onAnimationStart and onAnimationEnd null, so callers of this
 * overload get no animation callbacks.
 */
@Composable
fun CollapsibleColumn(
    title: String,
    onHeaderClick: () -> Unit,
    modifier: Modifier = Modifier,
    headerPaddingValues: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = 1.unit),
    titleContentColor: Color = SECONDARY_TEXT_COLOR.current,
    titleContentStyle: TextStyle = MaterialTheme.typography.subtitle2,
    enabled: Boolean = true,
    expanded: Boolean = true,
    accordionSwitchModifier: Modifier = Modifier,
    customContent: (@Composable () -> Unit)? = null,
    collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
    expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
    CollapsibleColumn(
        titleContent = { Text(title) },
        onHeaderClick = onHeaderClick,
        modifier = modifier,
        headerPaddingValues = headerPaddingValues,
        titleContentColor = titleContentColor,
        titleContentStyle = titleContentStyle,
        enabled = enabled,
        expanded = expanded,
        accordionSwitchModifier = accordionSwitchModifier,
        customContent = customContent,
        collapsedContent = collapsedContent,
        expandedContent = expandedContent
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CollapsibleColumn(
    titleContent: @Composable () -> Unit,
    onHeaderClick: () -> Unit,
    modifier: Modifier = Modifier,
    headerPaddingValues: PaddingValues = PaddingValues(horizontal = 0.unit, vertical = 1.unit),
    titleContentColor: Color = SECONDARY_TEXT_COLOR.current,
    titleContentStyle: TextStyle = MaterialTheme.typography.subtitle2,
    enabled: Boolean = true,
    expanded: Boolean = true,
    accordionSwitchModifier: Modifier = Modifier,
    customContent: (@Composable () -> Unit)? = null,
    onAnimationStart: ((willBeExpanded: Boolean) -> Unit)? = null,
    onAnimationEnd: ((expanded: Boolean) -> Unit)? = null,
    collapsedContent: (@Composable ColumnScope.() -> Unit)? = null,
    expandedContent: @Composable CollapsibleColumnScope.() -> Unit
) {
    val bringIntoViewRequester = remember { BringIntoViewRequester() }
    // Coroutines launched here are cancelled when this composable leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyless remember builds this object once. It only captures the requester and scope, which
    // are themselves remembered, so it stays valid across recompositions.
    val collapsibleColumnScope = remember {
        object : CollapsibleColumnScope {
            // Scrolls the column into view once its content has become visible
            override fun ensureVisible(contentVisible: Boolean) {
                // The value is the expanded flag reported at animation end. After a collapse it is
                // false and nothing scrolls.
                if (contentVisible) {
                    // bringIntoView is a suspend call, so it runs in a launched coroutine.
                    scope.launch { bringIntoViewRequester.bringIntoView() }
                }
            }

            // The column wraps its content and is measured again whenever that changes, so no
            // height is kept here that would need updating.
            override fun updateHeight() {}
        }
    }

    Column(modifier = modifier.bringIntoViewRequester(bringIntoViewRequester)) {
        // The header is clickable only while enabled and gets the same expanded flag as the switch
        // below.
        ColumnHeader(
            titleColor = titleContentColor,
            titleStyle = titleContentStyle,
            clickable = enabled,
            expanded = expanded,
            paddingValues = headerPaddingValues,
            onClick = onHeaderClick,
            customContent = customContent,
            titleContent = titleContent,
        )

        Column(Modifier) {
            // The scroll check runs before the caller's onAnimationEnd. A null collapsedContent
            // stays null; otherwise each slot is wrapped in a Column to give it a ColumnScope.
            // Expanded content runs with the scope object as its receiver.
            AccordionSwitch(
                modifier = accordionSwitchModifier,
                expanded = expanded,
                onAnimationStart = onAnimationStart,
                onAnimationEnd = { collapsibleColumnScope.ensureVisible(it); onAnimationEnd?.invoke(it) },
                collapsedContent = collapsedContent?.let { { Column { it() } } },
                expandedContent = { Column { expandedContent(collapsibleColumnScope) } }
            )
        }
    }
}
