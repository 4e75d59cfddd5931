package com.jetbrains.toolbox.entry

/**
 * What the launcher holds of the started app.
 */
interface AppNativeApi {
  /**
   * True when the start only integrated the app into the system; nothing else runs then.
   */
  val integrated: Boolean

  /**
   * Handles the arguments of a start: those of the first one, or of a later start that the
   * launcher hands to the running app ([secondStart]).
   */
  fun handleCommandLineArguments(args: Array<out String>, secondStart: Boolean)

  /**
   * The arguments as one line with tokens hidden, for the log.
   */
  fun blurTokens(args: Array<out String>): String
}
