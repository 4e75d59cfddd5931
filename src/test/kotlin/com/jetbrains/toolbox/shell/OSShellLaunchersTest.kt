/*
 * Tests the launcher scripts made for installed IDEs and the check of a user-picked scripts
 * folder. An IDE item is decoded from a feed entry and installed by hand as a small shell script
 * that records its arguments. OSShellLaunchers then writes, renames and removes the launcher in
 * the fixture's scripts folder, following the channel settings. OsShellScriptsManagerImpl checks
 * folders against a PATH it is given.
 */
package com.jetbrains.toolbox.shell

import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ShellScriptsPathValidationResults.NotDirectory
import com.jetbrains.toolbox.ShellScriptsPathValidationResults.NotExists
import com.jetbrains.toolbox.ShellScriptsPathValidationResults.NotInPath
import com.jetbrains.toolbox.ShellScriptsPathValidationResults.Valid
import com.jetbrains.toolbox.StartFixture
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class OSShellLaunchersTest {
  /**
   * A minimal feed entry: command is the start script's path inside the install folder, and the
   * launcher name below begins with shell_script_name.
   */
  private val ide = jsonx.decodeFromString<RemoteFeedItem>(
    """{"id": "demo-ide", "name": "Demo IDE", "version": "1.0", "build": "DI-101.1", "intellij_platform": {"shell_script_name": "demo-ide"},
       "package": {"os": "linux", "type": "zip", "url": "https://example.invalid/demo-ide.tar.gz", "size": 1, "command": "bin/demo-ide.sh"}}""")

  @Test
  fun `an installed IDE gets a launcher script that starts it with the arguments, a new name replaces it, uninstall removes it`() = runBlocking {
    StartFixture().use { f ->
      val installDir = File(f.dir, "apps/demo-ide/ch-1/DI-101.1")
      File(installDir, "bin/demo-ide.sh").apply {
        parentFile.mkdirs()
        // The fake IDE writes each argument followed by | into started.txt next to itself, which
        // shows how the launcher passed the arguments on.
        writeText("#!/bin/sh\nprintf '%s|' \"$@\" > \"$(dirname \"$0\")/started.txt\"\n")
        setExecutable(true)
      }
      // The channel folder is the parent of the build folder, matching the apps/id/channel/build
      // layout.
      val channel = LocalChannel(false, installDir.parentFile, "demo-ide", "ch-1", false)
      val item = LocalFeedItem.localApplication(ide, installDir.path, installDir.path, channel)
      val launchers = OSShellLaunchers(f.settings, f.scripts)

      launchers.createShellScript(item)
      // The launcher is expected under the name demo-ide1 in the fixture's scripts folder.
      val script = File(f.dir, "scripts/demo-ide1")
      assertTrue(script.canExecute())
      // "a b" must stay one argument: together with c it must give a b|c|, not a|b|c|.
      assertEquals(0, ProcessBuilder(script.path, "a b", "c").start().waitFor())
      assertEquals("a b|c|", File(installDir, "bin/started.txt").readText())

      // Sets a custom name in the channel settings. The next createShellScript must write ide and
      // remove demo-ide1, leaving one file.
      f.channelSettings.saveChannelSettings(channel, f.channelSettings.loadChannelSettings(channel)!!.copy(shellScript = "ide"))
      launchers.createShellScript(item)
      assertEquals(listOf("ide"), File(f.dir, "scripts").list()!!.toList())

      launchers.onApplicationUninstalled(item, null)
      assertEquals(listOf(), File(f.dir, "scripts").list()!!.toList())
    }
  }

  @Test
  fun `a picked scripts folder must exist, be a folder and be on PATH`() {
    StartFixture().use { f ->
      val onPath = File(f.dir, "bin").apply { mkdirs() }
      val scripts = OsShellScriptsManagerImpl(ShellEnvironment("/usr/bin:$onPath"), fake(), ChannelSettingsManager())
      // Expected results in order: the empty string counts as Valid, a missing path as NotExists,
      // and the fixture's settings file as NotDirectory. The fixture folder is NotInPath because
      // only /usr/bin and bin are on the given PATH, and bin is Valid.
      assertEquals(
        listOf(Valid, NotExists, NotDirectory, NotInPath, Valid),
        listOf("", "${f.dir}/missing", "${f.dir}/.settings.json", f.dir.path, onPath.path).map(scripts::validateShellPath))
    }
  }
}
