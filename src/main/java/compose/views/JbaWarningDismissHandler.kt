/*
 * Ignores the url argument; it collapses the warning first, then launches login in the provider's
 * scope, so the collapse does not wait for login.
 */
package compose.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import kotlinx.coroutines.launch

/**
 * Collapses the JBA warning, then starts the login flow.
 */
class JbaWarningDismissHandler(
    private val jba: JetBrainsAccountProvider,
    private val expandedState: MutableState<Boolean>,
) : (String) -> Unit {
    override fun invoke(url: String) {
        expandedState.value = false
        jba.launch { jba.initiateLogin() }
    }
}
