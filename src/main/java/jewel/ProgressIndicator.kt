package jewel

import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * [CircularProgressIndicator] with a fixed size.
 * @param progress If not null then this progress will be used, otherwise standard indeterminate progress indicator will be shown.
 * @param modifier Optional [Modifier] for this composable.
 */
@Composable
fun ProgressIndicator(
  progress: Float? = null,
  modifier: Modifier = Modifier
) {
  val combinedModifier = modifier.requiredSize(2.unit)
  // Stroke width scales with the same unit as the size, a quarter of one unit.
  val strokeWidth = 0.25.unit

  // A null progress selects the indeterminate spinner.
  when(progress) {
    null -> CircularProgressIndicator(
      modifier = combinedModifier,
      strokeWidth = strokeWidth
    )
    else -> CircularProgressIndicator(
      progress = progress,
      modifier = combinedModifier,
      strokeWidth = strokeWidth
    )
  }
}
