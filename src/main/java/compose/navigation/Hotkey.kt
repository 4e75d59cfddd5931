/*
 * Represents a keyboard shortcut as AWT virtual key codes. A Compose key event is matched by
 * comparing its native key code and its set of pressed modifier flags. Aliases travel with a
 * hotkey but take no part in matching, equality or display.
 */
package compose.navigation

import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent

import com.jetbrains.toolbox.OS

import java.awt.event.KeyEvent

class Hotkey(private val modifiers: List<Int>, private val key: Int, val aliases: List<Hotkey> = emptyList()) {
  constructor(key: Int) : this(emptyList(), key)
  constructor(modifier: Int, key: Int, aliases: List<Hotkey> = emptyList()) : this(listOf(modifier), key, aliases)

  override fun toString(): String = stringify(modifiers, key)

  // The pressed modifiers must be exactly the hotkey's modifiers
  fun matches(key: ComposeKeyEvent): Boolean {
    if (this.key != key.key.nativeKeyCode) return false
    val pressedMods = buildList {
      if (key.isAltPressed) add(KeyEvent.VK_ALT)
      if (key.isCtrlPressed) add(KeyEvent.VK_CONTROL)
      if (key.isShiftPressed) add(KeyEvent.VK_SHIFT)
      if (key.isMetaPressed) add(KeyEvent.VK_META)
    }
    // Checking containment both ways demands equal sets, so Ctrl+S does not fire while
    // Ctrl+Shift+S is held; modifier order and duplicates do not matter.
    return pressedMods.containsAll(modifiers) && modifiers.containsAll(pressedMods)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as Hotkey
    if (modifiers.size != other.modifiers.size || !modifiers.containsAll(other.modifiers)) return false
    if (key != other.key) return false
    return true
  }

  override fun hashCode(): Int {
    // Hashing the modifiers as a set keeps equal hotkeys with reordered modifiers on the same
    // hash; aliases are left out here, as in equals.
    var result = modifiers.toSet().hashCode()
    result = 31 * result + key
    return result
  }

  companion object {
    /**
     * Only a bare space key reads "Space"; on macOS the parts run together with no separator,
     * elsewhere they are joined by "+".
     */
    fun stringify(modifiers: List<Int> = emptyList(), key: Int): String = if (modifiers.isEmpty() && key == KeyEvent.VK_SPACE)
      "Space"
    else (modifiers.map { KeyEvent.getKeyText(it) } + KeyEvent.getKeyText(key)).joinToString(if (OS.isMac) "" else "+")
  }
}
