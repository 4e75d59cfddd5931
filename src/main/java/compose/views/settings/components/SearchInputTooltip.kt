/*
 * Tooltip content for the search input that shows the placeholder text in a row, followed by the
 * string form of search in secondary styling.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.components.decorations.SecondaryText
import compose.jewel.RichTooltip
import compose.navigation.search

import jewel.unit

internal class SearchInputTooltip(
    private val placeholder: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RichTooltip {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // Both texts align by baseline so their different styles sit on one line, and the
                // end padding keeps them apart.
                Text(
                    placeholder,
                    modifier = Modifier.alignByBaseline().padding(end = 1.unit)
                )
                SecondaryText(search.toString(), modifier = Modifier.alignByBaseline())
            }
        }
    }

}
