/*
 * Renders the end user agreement as a heading followed by agreement HTML from the manager supplied
 * through the composition. Both sit in a scrolling column, which is wrapped by an outer Column
 * that takes the caller's modifier.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import components.layout.ScrollableColumn
import compose.jewel.SimpleHtmlView
import jewel.unit

/**
 * Show an End User Agreement of a Toolbox
 *
 * @param modifier Modifier of [Column]
 * @param paddings Paddings of [ScrollableColumn]
 */
@Composable
fun EuaText(
    modifier: Modifier = Modifier,
    paddings: PaddingValues = PaddingValues(
        0.unit,
        DEFAULT_BLINKER_SIZE
    )
) {
    val endUserAgreementManager = LocalEndUserAgreementManager.current

    Column(
        modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // With the default paddings, only the top and bottom get DEFAULT_BLINKER_SIZE, with no
        // horizontal inset.
        ScrollableColumn(
            paddings = paddings
        ) {
            Text(text = "EXAMPLECORP USER AGREEMENT", style = MaterialTheme.typography.h1)

            // The end padding keeps the HTML one unit clear of the column's end edge.
            SimpleHtmlView(
                html = endUserAgreementManager.euaText,
                modifier = Modifier.padding(end = 1.unit)
            )
        }
    }
}
