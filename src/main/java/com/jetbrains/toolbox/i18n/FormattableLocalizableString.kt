/*
 * Holds text with {{key}} arguments and localizes it through i18n.tr on each call.
 */
package com.jetbrains.toolbox.i18n

class FormattableLocalizableString(
  override val value: String,
  private vararg val args: Pair<String, String>
) : LocalizableString {
  override fun toLocalizedString() = i18n.tr(value, *args)
}
