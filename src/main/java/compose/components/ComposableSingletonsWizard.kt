/*
 * Holds wizard composable lambdas as object fields, so each is created once and shared wherever it
 * is used.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * @suppress
 */
public object ComposableSingletonsWizard {
  /**
   * Draws nothing visible but takes up DefaultWizardNavigatorHeight of vertical space.
   */
  internal val navigatorPlaceholder: @Composable AnimatedVisibilityScope.() -> Unit = {
    Spacer(Modifier.height(DefaultWizardNavigatorHeight))
  }

  internal val emptyContent: @Composable () -> Unit = { }
}
