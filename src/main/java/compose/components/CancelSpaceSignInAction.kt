/*
 * Closes the service sign-in dialog by clearing its shared flag, then tells the Space provider to
 * cancel the pending sign-in.
 */
package compose.components

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.accounts.SpaceAccountProvider

internal class CancelSpaceSignInAction(
    private val provider: SpaceAccountProvider,
    private val connectServiceDialogState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        connectServiceDialogState.value = false
        provider.cancelLogin()
    }
}
