/*
 * Lists the supported interface languages, each pairing a Java locale, a title in that language
 * and a loader for its localized Titles bundle. Constants serialize under their @SerialName
 * strings, which toString also returns. The loader is a lambda, so the bundle is only looked up
 * when a caller invokes it.
 */
package com.jetbrains.toolbox.datamodel

import java.util.Locale
import java.util.ResourceBundle

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UILanguage(val locale: Locale, val title: String, val lazyAwtResourceBundle: () -> ResourceBundle) {

    @SerialName("en")
    EN(Locale.ENGLISH, "English", { ResourceBundle.getBundle("i18n/Titles", Locale.ENGLISH, FakeBundleControl()) }),

    @SerialName("de")
    DE(Locale.GERMAN, "Deutsch", { ResourceBundle.getBundle("i18n/Titles", Locale.GERMAN, FakeBundleControl()) }),

    @SerialName("es-ES")
    ES_ES(Locale("es", "ES"), "Español", { ResourceBundle.getBundle("i18n/Titles", Locale("es", "ES"), FakeBundleControl()) }),

    @SerialName("fr")
    FR(Locale.FRENCH, "Français", { ResourceBundle.getBundle("i18n/Titles", Locale.FRENCH, FakeBundleControl()) }),

    @SerialName("ja")
    JA(Locale.JAPANESE, "日本語", { ResourceBundle.getBundle("i18n/Titles", Locale.JAPANESE, FakeBundleControl()) }),

    @SerialName("ko")
    KO(Locale.KOREAN, "한국어", { ResourceBundle.getBundle("i18n/Titles", Locale.KOREAN, FakeBundleControl()) }),

    @SerialName("ru")
    RU(Locale("ru"), "Русский", { ResourceBundle.getBundle("i18n/Titles", Locale("ru"), FakeBundleControl()) }),

    @SerialName("zh-CN")
    ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文", { ResourceBundle.getBundle("i18n/Titles", Locale.SIMPLIFIED_CHINESE, FakeBundleControl()) }),

    @SerialName("pt-BR")
    PT_BR(Locale("pt", "BR"), "Português do Brasil", { ResourceBundle.getBundle("i18n/Titles", Locale("pt", "BR"), FakeBundleControl()) }),

    /**
     * Uses English as the language, an empty country and the variant "Abracadabra", so bundle
     * lookup tries a variant-specific Titles file before the plain English ones.
     */
    @SerialName("abracadabra")
    ABRACADABRA(Locale("en", "", "Abracadabra"), "Abracadabra", { ResourceBundle.getBundle("i18n/Titles", Locale("en", "", "Abracadabra"), FakeBundleControl()) });

    // The string form of a constant is its serial name.
    override fun toString(): String {
        // Reads the @SerialName on the constant's public static field by reflection, so every
        // constant must carry one or getAnnotation returns null.
        return javaClass.getField(name).getAnnotation(SerialName::class.java).value
    }

    /**
     * Overrides nothing, so lookups follow the default Control rules.
     */
    private class FakeBundleControl : ResourceBundle.Control()
}
