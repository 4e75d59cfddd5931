/*
 * Wraps a row-scoped header lambda in a callable object. Invoking it from a composable lays the
 * header out in a Row, aligned to the start and top, with a bottom padding of 0.75 jewel units
 * below it.
 */
package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import jewel.unit

internal class CalloutHeaderRow(private val header: @Composable() (RowScope.() -> Unit)) {


  @Composable
  operator fun invoke() {

    Row(modifier = Modifier.padding(bottom = 0.75.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
      header()
    }
  }
}
