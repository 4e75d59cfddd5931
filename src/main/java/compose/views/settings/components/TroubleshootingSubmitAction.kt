/*
 * Handles a submitted IDE token: it mirrors the token into shared Compose state, checks it in a
 * coroutine and, on success, clears the field and signals completion.
 */
package compose.views.settings.components

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import kotlinx.coroutines.launch

internal class TroubleshootingSubmitAction(
    private val accountProvider: JetBrainsAccountProvider,
    private val errorState: MutableState<Boolean>,
    private val textState: MutableState<String>,
    private val loaderState: MutableState<Boolean>,
    private val onTroubleshootEnd: () -> Unit
) : (String) -> Unit {

    override fun invoke(token: String) {
        // Reset before the blank check, so blank input clears an old error without sending a
        // request.
        errorState.value = false
        textState.value = token
        if (token.isBlank()) return

        loaderState.value = true
        accountProvider.launch {
            val success = accountProvider.tryHandleIDEToken(token)
            errorState.value = !success
            loaderState.value = false
            // On failure the token stays in the field for editing.
            if (!errorState.value) {
                textState.value = ""
                onTroubleshootEnd()
            }
        }
    }
}
