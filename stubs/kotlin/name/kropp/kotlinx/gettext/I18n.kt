// Stand-in for kotlinx-gettext (name.kropp.kotlinx.gettext), which is not served here: the translation
// interface as the program calls it. Texts carry named placeholders written `{{key}}`.
package name.kropp.kotlinx.gettext

import java.text.MessageFormat
import java.util.Locale

interface I18n {
  /** The language of the translated texts. */
  val locale: Locale

  /** The translation of [text], or [text] itself when it has none. */
  fun tr(text: String): String

  /** The translation of [text] with each `{{key}}` replaced by its value. */
  fun tr(text: String, vararg args: Pair<String, String>): String

  /** The translation of [text] in the given [context]. */
  fun trc(context: String, text: String): String

  /** The singular or plural translation that suits the number [n]. */
  fun trn(text: String, plural: String, n: Long): String
}

/**
 * The form that suits [n], with `{0}`, `{1}`... (java.text.MessageFormat patterns such as
 * `{0,number,integer}`) filled from [args].
 */
fun I18n.trn(singular: String, plural: String, n: Long, vararg args: Any): String {
  val text = trn(singular, plural, n)
  return if (args.isEmpty()) text else MessageFormat(text, locale).format(args)
}

fun I18n.trn(singular: String, plural: String, n: Int, vararg args: Any): String = trn(singular, plural, n.toLong(), *args)
