/*
 * Cancels a pending per-application deletion by clearing the shared state to null, the value that
 * means no prompt is open; within this class the application appears only in the debug log line.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.fus.FusEnums
import org.tinylog.kotlin.Logger

internal class CancelDeleteLeftoverAction(private val application: LeftoverIDEDirectoryInfo.Companion.Application, private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>) : (FusEnums.UIGenerator) -> Unit {
  override fun invoke(generator: FusEnums.UIGenerator) {
    Logger.debug("Canceled deletion of leftover IDE directories for ${application.displayName}")
    confirmDeleteState.value = null
  }
}
