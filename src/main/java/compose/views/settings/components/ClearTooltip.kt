/*
 * Puts the translated clear hint inside a rich tooltip.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable

import compose.jewel.RichTooltip

import name.kropp.kotlinx.gettext.I18n

@Composable
internal fun ClearTooltip(i18n: I18n) {
  RichTooltip {
    ClearTooltipContent(i18n)
  }
}
