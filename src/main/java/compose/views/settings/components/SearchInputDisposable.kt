/*
 * Cleanup returned from a Compose disposable effect that removes the window hooks installed for
 * the search input when the effect leaves composition.
 */
package compose.views.settings.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEventType

import compose.ApplicationWindow

import java.awt.event.WindowListener

class SearchInputDisposable(
    private val window: ApplicationWindow,
    private val windowListener: MutableState<*>
) : DisposableEffectResult {
    override fun dispose() {
        window.defaultKeyAction.remove(KeyEventType.Unknown)
        // Reads the state at dispose time, so the listener it holds then is the one removed.
        window.window?.removeWindowListener(windowListener.value as WindowListener?)
    }
}
