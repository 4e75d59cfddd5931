/*
 * Writes the Linux desktop entry into a temp folder with installDesktopFileTo, parses it, and
 * checks the Exec argument, MIME type and StartupNotify. It then edits the file as a user would
 * and rewrites it minimized, expecting the new Exec argument while the user's StartupNotify and
 * extra key are kept.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class OSIntegrationManagerLinuxTest {
  /**
   * Skips the header and splits each line at its first '=', so Exec=/opt/tb %u maps Exec to
   * /opt/tb %u and a value containing '=' stays whole.
   */
  private fun File.fields() = readLines().drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }

  @Test
  fun `the desktop entry opens jetbrains links, the autostart one starts minimized, and a rewrite keeps what the user changed`() {
    val dir = Files.createTempDirectory("desktop").toFile()
    val entry = File(dir, "jetbrains-toolbox.desktop")
    try {
      OSIntegrationManagerLinux.installDesktopFileTo(dir, minimized = false)
      val written = entry.fields()
      assertEquals("[Desktop Entry]", entry.readLines().first())
      assertEquals(listOf("%u", "x-scheme-handler/jetbrains;", "false"),
        listOf(written["Exec"]!!.substringAfterLast(' '), written["MimeType"], written["StartupNotify"]))

      // Flips StartupNotify and adds a key of its own, as a user editing the file would.
      entry.writeText(entry.readText().replace("StartupNotify=false", "StartupNotify=true") + "\nX-Mine=kept\n")
      OSIntegrationManagerLinux.installDesktopFileTo(dir, minimized = true)
      val rewritten = entry.fields()
      assertEquals(listOf("--minimize", "true", "kept"),
        listOf(rewritten["Exec"]!!.substringAfterLast(' '), rewritten["StartupNotify"], rewritten["X-Mine"]))
    } finally {
      // The temp folder is removed even when an assertion fails.
      dir.deleteRecursively()
    }
  }
}
