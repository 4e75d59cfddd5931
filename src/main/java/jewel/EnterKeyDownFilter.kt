/*
 * Matches only an Enter key-down by comparing the native key code with AWT's VK_ENTER; key
 * releases and all other keys yield false.
 */
package jewel

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import java.awt.event.KeyEvent as AwtKeyEvent

private class EnterKeyDownFilter : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return event.type == KeyEventType.KeyDown && event.key.nativeKeyCode == AwtKeyEvent.VK_ENTER
    }
}
