package compose.components.layout

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jewel.unit

/**
 * Wraps a row-scoped composable so callers invoke the instance like a function; the content gets a
 * 1 dp top inset and a start inset of 1.unit.
 */
class CardContent(private val name: (@Composable RowScope.() -> Unit)) {
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(top = 1.dp)) {
            Row(modifier = Modifier.padding(start = 1.unit)) {
                name()
            }
        }
    }
}
