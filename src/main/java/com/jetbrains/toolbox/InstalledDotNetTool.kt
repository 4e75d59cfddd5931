package com.jetbrains.toolbox

import java.io.File

/**
 * A JetBrains .NET tool (ReSharper platform, dotPeek, ...) installed under path, as its "packages"
 * file describes it.
 */
data class InstalledDotNetTool(
  val path: File,
  val vsVersion: Int,
  val vsVersionMinor: Int,
  val shortName: String,
  val hive: String,
  val wave: Int,
)
