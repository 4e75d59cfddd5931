// Stand-in for the maker's runtime extension com.jetbrains.desktop.JBRFileDialog, which is not to be used: the
// native file dialog's hints. On macOS a stock JDK takes the "choose directories" hint (bit 2) from the system
// property apple.awt.fileDialogForDirectories, read when a dialog is shown, so setting [hints] sets it.
package com.jetbrains.desktop

import java.awt.FileDialog

class JBRFileDialog private constructor() {
  var hints: Int = 0
    set(value) {
      field = value
      // One process-wide property here, so it reaches every later dialog, unlike JBR's per-dialog
      // hints.
      System.setProperty("apple.awt.fileDialogForDirectories", (value and CHOOSE_DIRECTORIES != 0).toString())
    }

  companion object {
    private const val CHOOSE_DIRECTORIES = 2

    /** The hints of [dialog], to set before it is shown. */
    fun get(dialog: FileDialog): JBRFileDialog? = JBRFileDialog()
  }
}
