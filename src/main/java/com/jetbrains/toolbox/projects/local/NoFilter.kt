/*
 * Source filter that passes every source without any check.
 */
package com.jetbrains.toolbox.projects.local

class NoFilter : SourceFilter {
  override fun filter(): Boolean = true
}
