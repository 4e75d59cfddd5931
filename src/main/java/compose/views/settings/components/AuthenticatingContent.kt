/*
 * Shows the authenticating card during login, from which the user can open troubleshooting or
 * cancel the login.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Suppress("FunctionName")
internal class AuthenticatingContent(
    private val troubleshootingState: MutableState<Boolean>,
    private val onLoginCancel: () -> Unit
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope): Unit {
        // Keyed on the state object, so recompositions reuse the same callback; it only sets
        // troubleshooting to true.
        val setTroubleshooting = remember(troubleshootingState) {
            { troubleshootingState.value = true }
        }
        AuthenticatingCard(setTroubleshooting, onLoginCancel)
    }
}
