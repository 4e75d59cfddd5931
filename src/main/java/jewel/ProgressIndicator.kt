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
  // The caller's modifier is applied both before and after the fixed size, so its entries run
  // twice.
  val combinedModifier = modifier.requiredSize(getUnit(2)).then(modifier)
  // Stroke width scales with the same unit as the size, a quarter of one unit.
  val strokeWidth = getUnit(0.25)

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
