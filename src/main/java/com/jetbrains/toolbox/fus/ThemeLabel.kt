/*
 * Labels a theme for display, showing System as "Auto", others by toString.
 */
package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.datamodel.Theme

internal object ThemeLabel : (Theme) -> String {
  override fun invoke(theme: Theme) = if (theme == Theme.System) "Auto" else theme.toString()
}
