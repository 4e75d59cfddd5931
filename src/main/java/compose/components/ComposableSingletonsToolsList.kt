package compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.jetbrains.toolbox.demo.LocalI18n

/**
 * Each lambda is created once and held in a val, so callers get the same instance on every
 * recomposition.
 */
object ComposableSingletonsToolsList {
  /**
   * The "Uninstall" label of the installed tool menu.
   */
  internal val uninstallLabel: @Composable () -> Unit = {
    Text(LocalI18n.current.tr("Uninstall"))
  }

  /**
   * Content color is provided before uninstallLabel runs, so icons or text it draws without an
   * explicit color pick up MaterialTheme.colors.onError instead of the surrounding
   * LocalContentColor.
   */
  internal val uninstallMenuItemContent: @Composable RowScope.() -> Unit = {
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colors.onError, content = uninstallLabel)
  }

  /**
   * NewIndicator takes no arguments here.
   */
  internal val newIndicator: @Composable () -> Unit = {
    NewIndicator()
  }
}
