package compose.components

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ActionProgress
import com.jetbrains.toolbox.demo.LocalI18n
import jewel.u
import kotlinx.coroutines.flow.sample

// Draws a linear progress bar with an animated fraction, the task title and an optional cancel link.
@Composable
private fun ProgressBar(actionProgress: ActionProgress) {
  val i18n = LocalI18n.current
  // Sampling caps recompositions at one progress value per 100 ms however often the task reports.
  // The flow's current value seeds the state, so the first frame shows real progress instead of a
  // default.
  val progress by actionProgress.value.sample(100).collectAsState(actionProgress.value.value)
  // Remembered once, so later progress values animate from the last shown fraction instead of
  // restarting at the initial one.
  val animatedProgress = remember { Animatable(progress) }
  // Keyed on progress, so a newer sample cancels the running animation and retargets it.
  LaunchedEffect(progress) {
    animatedProgress.animateTo(progress, ProgressIndicatorDefaults.ProgressAnimationSpec)
  }
  val state by actionProgress.state.collectAsState()
  Column {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
      Text(state.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.body2)
      if (state.isCancelable) {
        LinkButton(i18n.tr("Cancel"), { actionProgress.cancel() })
      }
    }
    val modifier = Modifier.padding(top = 0.5.u).fillMaxWidth()
      .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))

    // Indeterminate indicator until some progress has been reported
    if (progress <= 1e-4f) {
      LinearProgressIndicator(modifier = modifier)
    } else {
      // Draws the animated value rather than the raw sample, so the bar moves smoothly between 100
      // ms updates.
      LinearProgressIndicator(animatedProgress.value, modifier)
    }
  }
}
