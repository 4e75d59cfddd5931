package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl

/**
 * Each result has a short message and a verbose one that names the shell scripts location; Valid
 * carries empty strings for both.
 */
enum class ShellScriptsPathValidationResults(val message: LocalizableString, val verboseMessage: LocalizableString) {
  Valid(LocalizableString.empty, LocalizableString.empty),
  NotExists(trl(i18n, "The specified directory does not exist"), trl(i18n, "The specified shell scripts location does not exist")),
  NotDirectory(trl(i18n, "The specified path is not a directory"), trl(i18n, "The specified shell scripts location is not a directory")),
  NotWritable(trl(i18n, "The specified directory is not writable"), trl(i18n, "The specified shell scripts location is not writable")),
  /**
   * NotInPath is a separate result from the file checks, so an existing writable directory can
   * still fail validation.
   */
  NotInPath(trl(i18n, "Cannot find the specified directory in the system PATH"), trl(i18n, "Cannot find the specified shell scripts location in the system PATH"))
}
