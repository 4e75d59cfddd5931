/*
 * Cancels a pending delete-all confirmation by resetting the shared flag to false, undoing what
 * the ask action set, without deleting anything.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.fus.FusEnums
import org.tinylog.kotlin.Logger

internal class CancelDeleteAllAction(private val confirmDeleteAllState: MutableState<Boolean>) : (FusEnums.UIGenerator) -> Unit {
  override fun invoke(generator: FusEnums.UIGenerator) {
    Logger.debug("Canceled deletion of all leftover IDE directories")
    confirmDeleteAllState.value = false
  }
}
