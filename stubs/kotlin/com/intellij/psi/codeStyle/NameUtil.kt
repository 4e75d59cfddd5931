// Stand-in for the maker's name matching utilities (com.intellij.psi.codeStyle), which are not to be used.
package com.intellij.psi.codeStyle

object NameUtil {
  /**
   * Only NONE here; the platform's enum also has FIRST_LETTER and ALL.
   */
  enum class MatchingCaseSensitivity { NONE }

  /**
   * A matcher for [pattern]: its letters must appear in a name in order, each one either right after the
   * previous one or at the start of a later word (camel humps, or after a separator such as "/", "-", "_",
   * "." or a space). A "*" lets the next letter match anywhere; without a leading "*" the first letter must
   * start a word. A space in the pattern behaves as a word start: the next letter starts a later word.
   */
  fun buildMatcher(pattern: String, caseSensitivity: MatchingCaseSensitivity): MinusculeMatcher =
    MinusculeMatcher(pattern, caseSensitivity)
}
