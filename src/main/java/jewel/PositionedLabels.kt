package jewel

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Compose functions with sugar padding.
 */
object PositionedLabels {
  /**
   * Simple [Label], with one unit start side padding.
   * @param enabled If [false] than label color will be disabled.
   * @param modifier Optional modifiers added to component.
   */
  @Composable fun right(
    text: String,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
  ) = Label(text, modifier.padding(start = 1.unit), enabled)
}
