package compose.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.Dp

/**
 * Each lambda is created once and held in a val, so callers get the same instance on every
 * recomposition.
 */
object ComposableSingletonsToolsList {
  internal val lambda1: @Composable () -> Unit = ComposableSingletonsToolsList1

  internal val lambda2: @Composable () -> Unit = ComposableSingletonsToolsList2

  internal val lambda3: @Composable BoxScope.() -> Unit = ComposableSingletonsToolsList3

  internal val lambda4: @Composable BoxScope.(Dp) -> Unit = ComposableSingletonsToolsList4

  internal val lambda5: @Composable () -> Unit = ComposableSingletonsToolsList5

  /**
   * Content color is provided before lambda5 runs, so icons or text it draws without an explicit
   * color pick up MaterialTheme.colors.onError instead of the surrounding LocalContentColor.
   */
  internal val lambda6: @Composable RowScope.() -> Unit = {
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError, content = lambda5)
  }

  /**
   * NewIndicator takes no arguments here.
   */
  internal val lambda7: @Composable () -> Unit = {
    NewIndicator()
  }
}
