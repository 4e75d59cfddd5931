/*
 * A callback that sets the shared troubleshooting flag back to false, undoing what
 * AuthenticatingContent sets to true.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState

/**Hides the troubleshooting section*/
@Suppress("FunctionName")
internal class TroubleshootingClose(
    private val troubleshootingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        troubleshootingState.value = false
    }
}
