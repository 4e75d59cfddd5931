/*
 * Writes each received checked flag into the shared agree state, which recomposes its readers.
 */
package compose.views

import androidx.compose.runtime.MutableState

class AgreeCheckedListener(private val agree: MutableState<Boolean>) : (Boolean) -> Unit {
  override fun invoke(checked: Boolean) {
    agree.value = checked
  }
}
