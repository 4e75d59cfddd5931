/*
 * Turns a RemoteFeedItem into a model that copies its fields and adds two display strings: the
 * name with the version, and a list of supported languages taken from the product overview HTML.
 * To find that list, the code looks for a heading in the product overview HTML. The heading is
 * chosen by matching the current i18n locale against the UI languages. The list is computed
 * lazily, so the locale in effect on first access decides the result for that instance.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.i18n.i18n
import java.time.Instant

data class ApplicationManagerModelRemoteFeedItem(
    val applicationType: String,
    val name: String,
    val vendor: Vendor?,
    val description: String,
    val expires: String,
    val released: String,
    val launched: Instant?,
    val iconUrl: String,
    val homeUrl: String,
    val version: String,
    val majorVersion: ApplicationMajorVersion,
    val build: String,
    private val quality: ApplicationQuality,
    val whatsNew: WhatsNew?,
    private val licensing: RemoteFeedItemLicensing?,
    private val licenseAgreement: LicenseAgreement?,
    val intelliJPlatform: IntelliJPlatformData?,
    private val resharper: ReSharperData?,
    val productOverview: ProductOverview?,
) {
    companion object {
        /**
         * Copies every field one-to-one; the only renaming is the feed's launchDate becoming
         * launched.
         */
        fun fromFeedItem(item: RemoteFeedItem): ApplicationManagerModelRemoteFeedItem {
            return ApplicationManagerModelRemoteFeedItem(
                applicationType = item.applicationType,
                name = item.name,
                vendor = item.vendor,
                description = item.description,
                expires = item.expires,
                released = item.released,
                launched = item.launchDate,
                iconUrl = item.iconUrl,
                homeUrl = item.homeUrl,
                version = item.version,
                majorVersion = item.majorVersion,
                build = item.build,
                quality = item.quality,
                whatsNew = item.whatsNew,
                licensing = item.licensing,
                licenseAgreement = item.licenseAgreement,
                intelliJPlatform = item.intelliJPlatform,
                resharper = item.resharper,
                productOverview = item.productOverview
            )
        }

        private fun getSupportedLanguagesPrefix(): String {
            // Matches whole language tags, so a locale whose tag differs from every listed
            // UILanguage tag falls back to the English heading.
            return when (i18n.locale.toLanguageTag()) {
                UILanguage.DE.locale.toLanguageTag() -> "<b>Unterstützte Sprachen und Technologien</b>"
                UILanguage.ES_ES.locale.toLanguageTag() -> "<b>Lenguajes y tecnologías compatibles</b>"
                UILanguage.FR.locale.toLanguageTag() -> "<b>Langages et technologies pris en charge</b>"
                UILanguage.JA.locale.toLanguageTag() -> "<b>サポート対象の言語とテクノロジー</b>"
                UILanguage.KO.locale.toLanguageTag() -> "<b>지원되는 언어 및 기술</b>"
                UILanguage.RU.locale.toLanguageTag() -> "<b>Поддерживаемые языки и технологии</b>"
                UILanguage.ZH_CN.locale.toLanguageTag() -> "<b>支持的语言和技术</b>"
                UILanguage.PT_BR.locale.toLanguageTag() -> "<b>Linguagens e tecnologias suportadas</b>"
                else -> "<b>Supported languages and technologies</b>"
            }
        }
    }

    val nameAndVersion: String
        get() = "$name $version"


    // Parsed from the localized "supported languages" section of the product overview HTML
    val supportedLanguages: String? by lazy {
        // substringAfter returns the whole string when the heading is absent, so the checks below
        // then run on the start of the full description.
        productOverview?.htmlDescription
            ?.substringAfter(getSupportedLanguagesPrefix())
            ?.let {
                // For the line-break form, everything after the first <br> is returned as is,
                // including any later markup.
                if (it.startsWith("<br>")) {
                    it.substringAfter("<br>")
                } else if (it.startsWith("<ul>")) {
                    // Example: "<ul><li>Java</li><li>Kotlin</li></ul>" becomes
                    // "Java</li><li>Kotlin" after trimming, splits into [Java, Kotlin] and joins
                    // to "Java, Kotlin".
                    it.substringAfter("<li>")
                        .substringBeforeLast("</li>")
                        .split("</li><li>")
                        .joinToString()
                } else {
                    // Any other markup after the heading gives no languages.
                    null
                }
            }
    }
}
