/*
 * Picks the tooltip for the favorite button: it shows the hint together with the add-to-favorites
 * hotkey when current is true, and plain text otherwise.
 */
package compose.components

import androidx.compose.runtime.Composable
import compose.jewel.HotkeyTooltip
import compose.jewel.TextTooltip
import compose.navigation.projectAddToFavorites

internal class FavoriteTooltip(val current: Boolean, val hint: String) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    if (current) HotkeyTooltip(hint, projectAddToFavorites) else TextTooltip(hint)
  }
}
