package compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.decorations.FastFadeInOut
import compose.jewel.TooltipArea
import jewel.unit

// Header row: the given content, followed by an item count indicator and a
// tooltip for newly launched tools, each faded in and out.
@Composable
private fun ColumnHeader(
  count: Int,
  displayIndicators: Boolean,
  modifier: Modifier = Modifier,
  new: Boolean = false,
  content: @Composable () -> Unit,
) {
  val i18n = LocalI18n.current
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    content()

    FastFadeInOut(visible = displayIndicators) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The spacer sits inside the faded row, so hiding the count also removes its gap and the
        // content is left without trailing space.
        Spacer(modifier = Modifier.width(.75.unit))
        Text(count.toString())
      }
    }

    // The badge shows only when indicators are shown and new is true, so it fades out together
    // with the count even if new stays true.
    FastFadeInOut(
      visible = displayIndicators && new,
    ) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(1.unit))
        // The tooltip text goes through tr, but the badge label "New" is shown as given.
        TooltipArea(tooltip = i18n.tr("New tools launched")) {
          Badge(background = false) { Text("New") }
        }
      }
    }
  }
}
