/*
 * Lists the outcomes of checking a shell scripts directory, each paired with a short and a verbose
 * localizable message.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.i18n
import com.jetbrains.toolbox.i18n.trl

/**
 * In each failing entry, verboseMessage names the shell scripts location where message only says
 * the directory or path.
 */
enum class ShellScriptsPathValidationResults(val message: LocalizableString, val verboseMessage: LocalizableString) {
  /**
   * Valid is the only entry whose two messages are both LocalizableString.Empty.
   */
  Valid(LocalizableString.Empty, LocalizableString.Empty),
  NotExists(i18n.trl("The specified directory does not exist"), i18n.trl("The specified shell scripts location does not exist")),
  NotDirectory(i18n.trl("The specified path is not a directory"), i18n.trl("The specified shell scripts location is not a directory")),
  NotWritable(i18n.trl("The specified directory is not writable"), i18n.trl("The specified shell scripts location is not writable")),
  NotInPath(i18n.trl("Cannot find the specified directory in the system PATH"), i18n.trl("Cannot find the specified shell scripts location in the system PATH"))
}
