// Stand-in for kotlinx-gettext (name.kropp.kotlinx.gettext), which is not served here: the .po file reader.
package name.kropp.kotlinx.gettext

internal class PoFile(val entries: Map<String, List<String>>, val pluralForms: PluralForms?) {
  companion object {
    /** The key of a text in a context, as gettext joins them (EOT between context and text). */
    fun key(context: String?, msgid: String) = if (context == null) msgid else "$context\u0004$msgid"

    fun parse(text: String): PoFile {
      val entries = HashMap<String, List<String>>()
      var pluralForms: PluralForms? = null

      var context: String? = null
      var msgid: String? = null
      val msgstr = sortedMapOf<Int, String>()
      var fuzzy = false
      // the string that a continuation line ("...") adds to
      var append: ((String) -> Unit)? = null

      fun finish() {
        val id = msgid
        if (id != null) {
          if (id.isEmpty() && context == null) {
            msgstr[0]?.lineSequence()
              ?.firstOrNull { it.startsWith("Plural-Forms:", ignoreCase = true) }
              ?.let { pluralForms = PluralForms.parse(it.substringAfter(':')) }
          } else if (!fuzzy && msgstr.isNotEmpty() && msgstr.values.all { it.isNotEmpty() }) {
            entries[key(context, id)] = msgstr.values.toList()
          }
        }
        context = null; msgid = null; msgstr.clear(); fuzzy = false; append = null
      }

      for (raw in text.lineSequence()) {
        val line = raw.trim()
        when {
          line.isEmpty() -> finish()
          line.startsWith("#,") -> {
            if (msgid != null) finish()
            if (line.substring(2).split(',').any { it.trim() == "fuzzy" }) fuzzy = true
          }
          line.startsWith("#") -> append = null
          line.startsWith("\"") -> append?.invoke(unquote(line))
          line.startsWith("msgctxt") -> {
            if (msgid != null) finish()
            context = unquote(line.substringAfter("msgctxt").trim())
            append = { context += it }
          }
          line.startsWith("msgid_plural") -> append = { }
          line.startsWith("msgid") -> {
            if (msgid != null) finish()
            msgid = unquote(line.substringAfter("msgid").trim())
            append = { msgid += it }
          }
          line.startsWith("msgstr") -> {
            val index = if (line.startsWith("msgstr[")) line.substringAfter('[').substringBefore(']').trim().toInt() else 0
            msgstr[index] = unquote(line.substringAfter(if (line.startsWith("msgstr[")) "]" else "msgstr").trim())
            append = { msgstr[index] = msgstr[index] + it }
          }
        }
      }
      finish()
      return PoFile(entries, pluralForms)
    }

    /** The text of a C string literal: the quotes removed and its escapes resolved. */
    private fun unquote(literal: String): String {
      val body = literal.removePrefix("\"").removeSuffix("\"")
      val out = StringBuilder(body.length)
      var i = 0
      while (i < body.length) {
        val c = body[i++]
        if (c != '\\' || i == body.length) {
          out.append(c)
          continue
        }
        when (val e = body[i++]) {
          'n' -> out.append('\n')
          't' -> out.append('\t')
          'r' -> out.append('\r')
          'a' -> out.append('\u0007')
          'b' -> out.append('\b')
          'f' -> out.append('\u000c')
          'v' -> out.append('\u000b')
          else -> out.append(e)
        }
      }
      return out.toString()
    }
  }
}
