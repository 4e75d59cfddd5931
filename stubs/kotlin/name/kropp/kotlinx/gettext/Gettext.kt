// Stand-in for kotlinx-gettext (name.kropp.kotlinx.gettext), which is not served here: loads translations
// from gettext .po files (msgctxt, msgid, msgid_plural, msgstr[n], the Plural-Forms header) and serves them
// through [I18n]. Fuzzy and untranslated entries are left out, as msgfmt does.
package name.kropp.kotlinx.gettext

import java.util.Locale
import okio.Source
import okio.buffer

/** The language the untranslated texts are written in. */
val defaultLocale: Locale = Locale.ENGLISH

object Gettext {
  /** No translations: every text is shown as written, in [defaultLocale]. */
  val Fallback: I18n = PoTranslations(defaultLocale, emptyMap(), PluralForms.ENGLISH)

  /**
   * Reads the .po [sources] (UTF-8) in order. Where two sources translate the same text, the first
   * one wins; the plural rule comes from the first source that names one.
   */
  fun load(locale: Locale, vararg sources: Source): I18n {
    val entries = HashMap<String, List<String>>()
    var plural: PluralForms? = null
    for (source in sources) {
      val po = PoFile.parse(source.buffer().readUtf8())
      po.entries.forEach { (key, forms) -> entries.putIfAbsent(key, forms) }
      if (plural == null) plural = po.pluralForms
    }
    return PoTranslations(locale, entries, plural ?: PluralForms.ENGLISH)
  }
}

private class PoTranslations(
  override val locale: Locale,
  private val entries: Map<String, List<String>>,
  private val plural: PluralForms,
) : I18n {
  override fun tr(text: String): String = entries[text]?.firstOrNull() ?: text

  override fun tr(text: String, vararg args: Pair<String, String>): String {
    var result = tr(text)
    args.forEach { (key, value) -> result = result.replace("{{$key}}", value) }
    return result
  }

  override fun trc(context: String, text: String): String =
    entries[PoFile.key(context, text)]?.firstOrNull() ?: text

  override fun trn(text: String, plural: String, n: Long): String {
    val forms = entries[text] ?: return if (n == 1L) text else plural
    return forms.getOrNull(this.plural.index(n)) ?: forms.last()
  }
}
