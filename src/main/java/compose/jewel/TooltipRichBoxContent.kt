/*
 * Wraps caller-supplied rich tooltip content in a single Box, so instances can be passed wherever
 * a plain composable lambda is expected.
 */
package compose.jewel

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import jewel.unit

/**
 * Content of a rich tooltip, shown in a width-limited, padded box
 */
internal class TooltipRichBoxContent(private val content: @Composable BoxScope.() -> Unit) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The width cap comes before the padding, so the padding sits inside the 330 dp limit and long
    // content wraps rather than widening the tooltip.
    Box(modifier = Modifier.widthIn(max = 330.dp).padding(0.5.unit)) {
      content()
    }
  }
}
