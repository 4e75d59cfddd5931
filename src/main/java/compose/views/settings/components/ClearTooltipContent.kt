/*
 * Lays out a translated "Clear" label and the clear hotkey, shown as secondary text, side by side
 * in one row. Being a BoxScope extension, it can only be called inside box content, such as the
 * tooltip's.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.components.decorations.SecondaryText
import compose.navigation.Hotkey

import jewel.unit

import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun BoxScope.ClearTooltipContent(i18n: I18n) {
  Row(
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Both texts align by baseline so their letters sit on one line even if their fonts differ.
    // The end padding keeps a gap before the hotkey.
    Text(i18n.tr("Clear"), Modifier.alignByBaseline().padding(end = 1.unit))
    // 27 is the Escape key code
    SecondaryText(Hotkey.stringify(key = 27), Modifier.alignByBaseline())
  }
}
