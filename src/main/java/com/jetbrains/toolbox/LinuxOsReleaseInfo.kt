/*
 * Detects the Linux distribution name and version from the first release file, in a fixed order,
 * that exists and can be read; the result is computed once, lazily, and falls back to
 * unknownLinuxDistro.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

private object LinuxOsReleaseReader : () -> LinuxDistro {
  override fun invoke(): LinuxDistro {
      // These LinuxDistro values hold regex patterns, not results; for example VERSION_ID="22.04"
      // matches as "22.04".
      listOf("/etc/os-release" to LinuxDistro("NAME=\"([^\"]*)\"", "VERSION_ID=\"((\\d+\\.?)*\\d+)\"" ),
                    "/usr/lib/os-release" to LinuxDistro("NAME=\"([^\"]*)\"", "VERSION_ID=\"((\\d+\\.?)*\\d+)\""),
                    "/etc/lsb-release" to LinuxDistro("DISTRIB_ID=\"([^\"]*)\"", "DISTRIB_RELEASE=\"((\\d+\\.?)*\\d+)\"")
                   )
                   .forEach { (filename, regex) ->
                      File(filename).run {
                        if (!exists()) return@forEach
                        try {
                          val text = readText()
                          // A readable file decides the result even without a match, giving
                          // "unknown" and an empty version; read errors are swallowed and the next
                          // file is tried.
                          val name = regex.name.toRegex().find(text)?.groupValues?.getOrNull(1) ?: "unknown"
                          val version = regex.version.toRegex().find(text)?.groupValues?.getOrNull(1) ?: ""
                          Logger.info("Linux distribution according to $filename: $name $version")
                          return LinuxDistro(name, version)
                        } catch (t: Throwable) { }
                      }
                   }

    return unknownLinuxDistro
  }
}

/**
 * Read once, from the first release file that can be read.
 */
val linuxOsReleaseInfo: LinuxDistro by lazy(LinuxOsReleaseReader)
