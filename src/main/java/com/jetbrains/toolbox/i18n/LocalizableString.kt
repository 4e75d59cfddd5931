package com.jetbrains.toolbox.i18n

/**
 * Represents an untranslated string value that can be localized before being
 * shown to the user with [toLocalizedString].
 */
interface LocalizableString {
    /**
     * The untranslated value of the string.
     */
    val value: String

    /**
     * Returns the translation of [value].
     */
    fun toLocalizedString() = i18n.tr(value)

    /**
     * Shared instance whose value is computed on every read and always yields an empty
     * untranslated string, usable where a LocalizableString is required.
     */
    companion object {
        val Empty = object : LocalizableString {
            override val value: String
                get() = ""
        }
    }
}
