/*
 * Resets the shared hover flag to false and always reports false as its result.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class ResetHoveredAction(private val hoveredState: MutableState<Boolean>) : () -> Boolean {
  override fun invoke(): Boolean {
    hoveredState.value = false
    return false
  }
}
