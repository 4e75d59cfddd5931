/*
 * Turns a MutableState into a no-argument callback that moves the index back by one and never
 * below 0, so 3 becomes 2 and 0 stays 0.
 */
@file:Suppress("unused")

package compose.views

import androidx.compose.runtime.MutableState

internal class PagerPreviousPageAction(
  val selectedIndexState: MutableState<Int>,
) : Function0<Unit> {
  override fun invoke() {
    selectedIndexState.value = selectedIndexState.value.dec().coerceAtLeast(minimumValue = 0)
  }
}
