package com.jetbrains.toolbox

/**
 * The OS name as usage statistics report it: "Linux", "Mac OS X" or "Windows".
 */
val OSforStatistics: String
  get() = when {
    // macOS is reported under the name "Mac OS X".
    OS.isMac -> "Mac OS X"
    // Any OS that is neither Mac nor Windows counts as Linux.
    OS.isWindows -> "Windows"
    else -> "Linux"
  }

/**
 * On Linux "Linux/" and the distribution's name in lower case, e.g. "Linux/ubuntu"; a name the
 * statistics do not list is sent as "Linux/other" once validation rejects it.
 */
val OSFlavorForStatistics: String
  get() = if (OS.isLinux) "Linux/${linuxOsReleaseInfo.name.lowercase()}" else OSforStatistics

/**
 * The distribution's version on Linux, the kernel version elsewhere.
 */
val OSVersionForStatistics: String
  get() = if (OS.isLinux) linuxOsReleaseInfo.version else OS.fullKernelVersion
