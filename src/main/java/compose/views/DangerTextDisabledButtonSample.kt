/*
 * Holds one composable row-scope lambda that draws a disabled, danger-styled text button whose
 * click handler does nothing.
 */
@file:Suppress("unused")

package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object DangerTextDisabledButtonSample {
  /** [ComposableLambda] Composable lambda instance. */
  private val content: @Composable (RowScope.() -> Unit) = {
    Button(
      textContent = "Button danger text disabled", 
      onClick = {}, 
      enabled = false, 
      text = true, 
      danger = true
    )
  }

  /**
   * Every read returns the same stored lambda, so all callers share one instance.
   */
  val INSTANCE: @Composable (RowScope.() -> Unit)
    get() {
      return content
    }
}
