/*
 * Stores a fixed untranslated string; translation uses the inherited default toLocalizedString.
 */
package com.jetbrains.toolbox.i18n

/**
 * Open, so subclasses can still override value or toLocalizedString.
 */
open class LocalizableStringImpl(override val value: String) : LocalizableString {

}
