/*
 * Lays out every icon in Icon.AllIcons as a grid nine wide, each one a tooltip-wrapped icon button
 * with no click action. IconGrid works out how many full rows fit and what is left over, then
 * moves a cursor through the list, and renderRow draws each slice as one row.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.jewel.TooltipArea
import jewel.IconButton
import jewel.unit
import jewel.icons.AllIcons
import jewel.icons.Icon

@Composable
fun RowScope.IconGrid() {
    Column(
        modifier = Modifier,
        verticalArrangement= Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val columns = 9
        // With 40 icons, rows is 4 and last is 4, so four full rows are drawn and then one row for
        // indices 36 to 39.
        val rows = Icon.AllIcons.size / columns
        val last = Icon.AllIcons.size % columns

        var cursor = 0

        // With fewer than nine icons, rows is 0 and this range is empty, so only the remainder row
        // is drawn.
        for(row in 1..rows) {
            renderRow(cursor, cursor + columns)
            cursor += columns
        }

        // Remaining icons that don't fill a whole row
        if(last > 0) {
            renderRow(cursor, cursor + last)
        }
    }
}

@Composable
private fun renderRow(from: Int, to: Int) {
    // The end index is exclusive, and the caller's cursor math keeps both bounds within the list
    // size.
    val subset = Icon.AllIcons.subList(from, to)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {

        subset.forEach {
            TooltipArea(it.name) {
                IconButton(
                    it,
                    contentDescription = it.name,
                    onClick = {},
                    modifier = Modifier.padding(1.unit)
                )
            }
        }
    }
}
