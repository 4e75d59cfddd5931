/*
 * Turns a MutableState into an (Int) -> Unit callback that stores each index it receives as-is,
 * with no clamping.
 */
@file:Suppress("unused")

package compose.views

import androidx.compose.runtime.MutableState

internal class PagerIndexSetter(
  val selectedIndexState: MutableState<Int>,
) : Function1<Int, Unit> {
  override fun invoke(index: Int) {
    selectedIndexState.value = index
  }
}
