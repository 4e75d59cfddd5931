// Stand-in for kotlinx-gettext (name.kropp.kotlinx.gettext), which is not served here: the rule of a .po
// file's "Plural-Forms: nplurals=N; plural=EXPR;" header, EXPR being a C expression of n.
package name.kropp.kotlinx.gettext

internal class PluralForms(private val count: Int, private val expression: (Long) -> Long) {
  /** The index of the msgstr[] form to use for [n]. */
  fun index(n: Long): Int = expression(n).toInt().coerceIn(0, count - 1)

  companion object {
    val ENGLISH = PluralForms(2) { n -> if (n != 1L) 1 else 0 }

    fun parse(header: String): PluralForms? {
      val parts = header.split(';').map { it.trim() }
      val count = parts.firstOrNull { it.startsWith("nplurals") }?.substringAfter('=')?.trim()?.toIntOrNull() ?: return null
      val expression = parts.firstOrNull { it.startsWith("plural") }?.substringAfter('=') ?: return null
      return PluralForms(count, Parser(expression).parse())
    }
  }

  /** Recursive descent over the C operators that plural rules use. */
  private class Parser(private val text: String) {
    private var pos = 0

    fun parse(): (Long) -> Long = ternary().also { skipSpaces(); require(pos == text.length) { "Bad plural rule: $text" } }

    private fun ternary(): (Long) -> Long {
      val condition = binary(0)
      if (!take("?")) return condition
      val yes = ternary()
      require(take(":")) { "Bad plural rule: $text" }
      val no = ternary()
      return { n -> if (condition(n) != 0L) yes(n) else no(n) }
    }

    // operators from the loosest to the tightest binding
    private val levels = listOf(
      listOf("||"), listOf("&&"), listOf("==", "!="), listOf("<=", ">=", "<", ">"), listOf("+", "-"), listOf("*", "/", "%"),
    )

    private fun binary(level: Int): (Long) -> Long {
      if (level == levels.size) return unary()
      var left = binary(level + 1)
      while (true) {
        val op = levels[level].firstOrNull { take(it) } ?: return left
        val l = left
        val r = binary(level + 1)
        left = when (op) {
          "||" -> { n -> if (l(n) != 0L || r(n) != 0L) 1 else 0 }
          "&&" -> { n -> if (l(n) != 0L && r(n) != 0L) 1 else 0 }
          "==" -> { n -> if (l(n) == r(n)) 1 else 0 }
          "!=" -> { n -> if (l(n) != r(n)) 1 else 0 }
          "<=" -> { n -> if (l(n) <= r(n)) 1 else 0 }
          ">=" -> { n -> if (l(n) >= r(n)) 1 else 0 }
          "<" -> { n -> if (l(n) < r(n)) 1 else 0 }
          ">" -> { n -> if (l(n) > r(n)) 1 else 0 }
          "+" -> { n -> l(n) + r(n) }
          "-" -> { n -> l(n) - r(n) }
          "*" -> { n -> l(n) * r(n) }
          "/" -> { n -> l(n) / r(n) }
          else -> { n -> l(n) % r(n) }
        }
      }
    }

    private fun unary(): (Long) -> Long {
      if (take("!")) {
        val operand = unary()
        return { n -> if (operand(n) == 0L) 1 else 0 }
      }
      if (take("(")) {
        val inner = ternary()
        require(take(")")) { "Bad plural rule: $text" }
        return inner
      }
      if (take("n")) return { n -> n }
      skipSpaces()
      val start = pos
      while (pos < text.length && text[pos].isDigit()) pos++
      require(pos > start) { "Bad plural rule: $text" }
      val value = text.substring(start, pos).toLong()
      return { _ -> value }
    }

    private fun take(token: String): Boolean {
      skipSpaces()
      // "<" must not take the first half of "<=", nor "!" that of "!="
      if (!text.startsWith(token, pos)) return false
      if (token.length == 1 && token in "<>!=" && text.startsWith("=", pos + 1)) return false
      pos += token.length
      return true
    }

    private fun skipSpaces() {
      while (pos < text.length && text[pos].isWhitespace()) pos++
    }
  }
}
