/*
 * Renders a labelled row holding a ten-page pager and two link buttons. One remembered state holds
 * the selected index and is shared by the pager's setter, the "<" action and the ">" lambda, so a
 * write from any of them recomposes the row with the new page.
 */
package compose.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import compose.components.LinkButton
import compose.components.WizardPager
import jewel.Label
import jewel.unit

internal object KitchenSinkRowContent {
    @Composable
    internal operator fun RowScope.invoke() {
        val pageCount = 10
        // Starts at page 0; remember keeps the index across recompositions.
        val selectedIndexState = remember { mutableStateOf(0) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label(text = "Arbitrary:")
            Spacer(Modifier.width(1.unit))
            WizardPager(
                selectedIndexState.value,
                pageCount,
                false,
                remember(selectedIndexState) { PagerIndexSetter(selectedIndexState) },
            )
            Spacer(Modifier.width(2.unit))
            // Keyed on the state object, so the action is rebuilt only if that object changes.
            LinkButton("<", remember(selectedIndexState) { PagerPreviousPageAction(selectedIndexState) })
            Spacer(Modifier.width(1.unit))
            // Capped at pageCount - 1, so pressing ">" on index 9 leaves it at 9.
            LinkButton(">", { selectedIndexState.value = selectedIndexState.value.inc().coerceAtMost(pageCount - 1) })
        }
    }
}
