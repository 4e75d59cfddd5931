/*
 * KitchenSink shows ComponentsList inside View; ComponentsList stacks
 * ComposableSingletonsKitchenSink.entryList through VerticalZebra, and Component offers a
 * full-width row for one entry.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import components.layout.View
import compose.components.layout.VerticalZebra
import jewel.unit

@Composable
fun KitchenSink() {
    View {
        ComponentsList()
    }
}

@Composable
internal fun Component(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // The caller's modifier comes first in the chain, with fillMaxWidth appended; children are
    // packed from the start and aligned to the row's top.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        content = content
    )
}

@Composable
internal fun ComponentsList(

) {
    // The entries are spaced 2 units apart.
    VerticalZebra(
        2.unit,
        content = ComposableSingletonsKitchenSink.entryList
    )
}
