/*
 * Builds a large card on top of Item, with a title, a description, an optional icon, an optional
 * action and optional links. The String overload wraps both strings in Text and passes everything
 * else to the slot-based overload. That overload styles the title, wraps the icon in Resizer using
 * the width Item hands it, and stacks the description and links in a column.
 */
package compose.components.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import jewel.unit

/**
 * Start and end come from DefaultItemContentPadding resolved for left-to-right layout. The card
 * therefore keeps the item's horizontal insets, while its top and bottom are zero.
 */
val DefaultCardContentPadding = PaddingValues(
    start = DefaultItemContentPadding.calculateStartPadding(LayoutDirection.Ltr),
    top = 0.unit,
    end = DefaultItemContentPadding.calculateEndPadding(LayoutDirection.Ltr),
    bottom = 0.unit
)

/**
 * Each string becomes a plain Text slot, and all other arguments pass through unchanged.
 */
@Composable
fun Card(
    name: String,
    description: String,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultCardContentPadding,
    icon: (@Composable () -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    links: (@Composable ColumnScope.() -> Unit)? = null
) = Card({ Text(name) }, { Text(description) }, modifier, contentPadding, icon, action, links)

/**
 * The title's LocalTextStyle is body1 at 16 sp and medium weight, so a Text in the slot without
 * its own style picks it up. A null icon stays null, so Item gets no icon slot.
 */
@Composable
fun Card(
    name: @Composable (RowScope.() -> Unit),
    description: @Composable (RowScope.() -> Unit),
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = DefaultCardContentPadding,
    icon: (@Composable () -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    links: (@Composable ColumnScope.() -> Unit)? = null
) = Item(
    size = ItemSize.L,
    title = {
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body1.copy(fontSize = 16.sp, fontWeight = FontWeight.Medium)
        ) { name() }
    },
    modifier = modifier,
    contentPadding = contentPadding,
    icon = if (icon == null) null else { width: Dp -> Resizer(width, icon) },
    action = action,
    description = {
        Column(modifier = Modifier.padding(start = 1.unit, top = 0.5.unit), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) { description() }
            // The 1.5-unit spacer is added only together with links, so a card without links ends
            // right after the description.
            if (links != null) {
                Spacer(modifier = Modifier.height(1.5.unit))
                links()
            }
        }
    }
)
