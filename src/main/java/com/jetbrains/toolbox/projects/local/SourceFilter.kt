/*
 * Contract for source filters: filter returns true when the source passes.
 */
package com.jetbrains.toolbox.projects.local

interface SourceFilter {
  fun filter(): Boolean
}
