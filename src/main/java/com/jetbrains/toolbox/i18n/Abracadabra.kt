/*
 * Pseudo-localizes text by replacing every letter with ▯ after filling in {{key}} placeholders, so
 * strings keep their length, digits and punctuation. Every tr, trc, trn and trnc overload funnels
 * into tr, ignoring context, plural form and count, and the locale is the library's default.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale

import name.kropp.kotlinx.gettext.I18n
import name.kropp.kotlinx.gettext.defaultLocale

class Abracadabra : I18n {
  override val locale: Locale
    get() = defaultLocale

  fun marktr(text: String): String = text

  /**
   * \p{L} matches letters of any script, so "Update 2 tools" becomes "▯▯▯▯▯▯ 2 ▯▯▯▯▯".
   */
  override fun tr(text: String) = text.replace("\\p{L}".toRegex(), "▯")

  override fun tr(text: String, vararg args: Pair<String, String>) = tr(text.substitute(args))

  override fun trc(context: String, text: String) = tr(text)

  fun trc(context: String, text: String, vararg args: Pair<String, String>) = tr(text.substitute(args))

  fun trn(text: String, plural: String, n: Int) = tr(text)

  fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>) = tr(text.substitute(args))

  override fun trn(text: String, plural: String, n: Long) = tr(text)

  fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>) = tr(text.substitute(args))

  fun trnc(context: String, text: String, plural: String, n: Int) = tr(text)

  fun trnc(
    context: String,
    text: String,
    plural: String,
    n: Int,
    vararg args: Pair<String, String>
  ) = tr(text.substitute(args))

  fun trnc(context: String, text: String, plural: String, n: Long) = tr(text)

  fun trnc(
    context: String,
    text: String,
    plural: String,
    n: Long,
    vararg args: Pair<String, String>
  ) = tr(text.substitute(args))

  /**
   * Keys apply in argument order and unmatched placeholders stay as written; substitution runs
   * before tr, so inserted values are masked too.
   */
  private fun String.substitute(args: Array<out Pair<String, String>>): String {
    var result = this@substitute
    args.forEach { (key, value) ->
      if ("{{$key}}" in result) result = result.replace("{{$key}}", value)
    }
    return result
  }
}
