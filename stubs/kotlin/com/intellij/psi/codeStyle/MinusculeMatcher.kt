// Stand-in for the maker's name matching utilities (com.intellij.psi.codeStyle), which are not to be used:
// camel-hump and substring matching of a typed filter against names (see NameUtil.buildMatcher).
package com.intellij.psi.codeStyle

class MinusculeMatcher internal constructor(pattern: String, caseSensitivity: NameUtil.MatchingCaseSensitivity) {
  // Each pattern letter, with whether it may match anywhere after the previous one ("*" before it) or must
  // start a word when it does not follow the previous letter directly.
  private class Letter(val char: Char, val anywhere: Boolean, val wordStartOnly: Boolean)

  private val letters: List<Letter>

  init {
    val list = mutableListOf<Letter>()
    var anywhere = false
    var wordStart = false
    for (c in pattern) {
      when (c) {
        '*' -> anywhere = true
        ' ' -> wordStart = true
        else -> {
          val char = if (caseSensitivity == NameUtil.MatchingCaseSensitivity.NONE) c.lowercaseChar() else c
          list += Letter(char, anywhere, wordStart)
          anywhere = false
          wordStart = false
        }
      }
    }
    letters = list
  }

  fun matches(name: String): Boolean = matchingDegree(name) != NO_MATCH

  /**
   * How well [name] matches: higher is better, [Int.MIN_VALUE] when it does not match. Letters that start
   * words, letters that follow each other, a match from the start of the name and an exact match score
   * higher.
   */
  fun matchingDegree(name: String): Int {
    if (letters.isEmpty()) return 0
    val lower = name.lowercase()
    val wordStarts = BooleanArray(name.length) { i -> isWordStart(name, i) }
    // the best score of matching letters i.. when letter i - 1 matched at prev (-1: none matched yet)
    val memo = HashMap<Long, Int>()

    fun best(i: Int, prev: Int): Int {
      if (i == letters.size) return 0
      val key = i.toLong() * (name.length + 1) + prev + 1
      memo[key]?.let { return it }
      val letter = letters[i]
      var result = NO_MATCH
      for (pos in prev + 1 until name.length) {
        if (lower[pos] != letter.char) continue
        val next = pos == prev + 1 && prev >= 0 && !letter.wordStartOnly
        val allowed = next || wordStarts[pos] || letter.anywhere
        if (!allowed) continue
        val rest = best(i + 1, pos)
        if (rest == NO_MATCH) continue
        var score = 1 + rest
        if (wordStarts[pos]) score += 10
        if (next) score += 5
        if (pos == 0) score += 20
        result = maxOf(result, score)
      }
      memo[key] = result
      return result
    }

    val degree = best(0, -1)
    if (degree == NO_MATCH) return NO_MATCH
    val exact = letters.size == name.length && letters.indices.all { letters[it].char == lower[it] }
    return if (exact) degree + 50 else degree
  }

  private fun isWordStart(name: String, i: Int): Boolean {
    if (i == 0) return true
    val c = name[i]
    val before = name[i - 1]
    return when {
      !c.isLetterOrDigit() -> false
      !before.isLetterOrDigit() -> true
      c.isUpperCase() && before.isLowerCase() -> true
      c.isDigit() && !before.isDigit() -> true
      else -> false
    }
  }

  private companion object {
    const val NO_MATCH = Int.MIN_VALUE
  }
}
