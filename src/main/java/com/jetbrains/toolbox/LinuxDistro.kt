package com.jetbrains.toolbox

/**
 * A Linux distribution as its release file names it, e.g. ("Ubuntu", "22.04").
 */
data class LinuxDistro(val name: String, val version: String)

/**
 * For when no release file could be read. Its version is empty.
 */
val unknownLinuxDistro = LinuxDistro("unknown", "")
