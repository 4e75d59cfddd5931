/*
 * Pairs a leftover directory with optional DirectoryInfo and its owning application; the nested
 * Application adds a display label, type-then-version ordering and conversion from RemoteFeedItem.
 */
package com.jetbrains.toolbox.datamodel

import java.io.File

data class LeftoverIDEDirectoryInfo(
  val directory: File,
  val directoryInfo: DirectoryInfo?,
  val application: Application
) {
  companion object {
    data class Application(
      val applicationType: String,
      val version: String,
      val displayName: String
    ) {


      val fullName: String
        get() = "$displayName $version"

      companion object {
        // Orders by application type first, then by version
        val COMPARATOR: Comparator<Application> = Comparator
          .comparing<Application, String> { it.applicationType }
          .thenComparing<String> { it.version }

        /**
         * Uses majorVersion's name as the version, so items with the same major version get equal
         * version strings.
         */
        fun RemoteFeedItem.toApplication(): Application = Application(this.applicationType, this.majorVersion.name, this.name)
      }
    }
  }
}
