/*
 * Sets the shared confirm-delete-all flag to true, the state that a later cancel or delete-all
 * action resets to false.
 */
package compose.views

import androidx.compose.runtime.MutableState
import org.tinylog.kotlin.Logger

internal class AskConfirmDeleteAllAction(private val confirmDeleteAllState: MutableState<Boolean>) : () -> Unit {
  override fun invoke() {
    Logger.debug("Asking to confirm the deletion of all leftover IDE directories")
    confirmDeleteAllState.value = true
  }
}
