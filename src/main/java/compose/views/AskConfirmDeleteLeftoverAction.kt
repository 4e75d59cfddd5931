/*
 * Stores the chosen application in the shared state, so a non-null value marks a pending
 * per-application delete prompt; the matching cancel or delete action later resets it to null.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import org.tinylog.kotlin.Logger

internal class AskConfirmDeleteLeftoverAction(private val application: LeftoverIDEDirectoryInfo.Companion.Application, private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>) : () -> Unit {
  override fun invoke() {
    Logger.debug("Asking to confirm the deletion of the leftover IDE directories for ${application.displayName}")
    confirmDeleteState.value = application
  }
}
