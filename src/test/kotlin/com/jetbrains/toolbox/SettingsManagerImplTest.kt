/*
 * Checks that settings survive a restart and that a broken field is isolated. restart builds a
 * second SettingsManagerImpl over the fixture's settings file, a new storage on the same storage
 * file and a keychain in the same folder, runs the block and cancels both, so each test compares
 * freshly loaded state with what the fixture wrote.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.Theme
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SettingsManagerImplTest {
  private fun StartFixture.restart(block: (SettingsManagerImpl) -> Unit) {
    val storage = StorageManagerImpl(File(dir, ".storage.json"), coroutineContext = Dispatchers.Unconfined + SupervisorJob())
    val restarted = SettingsManagerImpl(settings.settingsFile, storage, KeychainImpl(selectBackend(dir, null)), scripts)
    // Cancelled in finally, so a failing assertion still stops the restarted manager and storage.
    try { block(restarted) } finally { listOf(restarted, storage).forEach { it.cancel() } }
  }

  @Test
  fun `a setting changed on the Settings screen is kept after a restart`() {
    StartFixture().use { f ->
      // As the Settings screen's theme switch and "Update all tools automatically" write them.
      f.settings.settings.update { it.copy(ui = it.ui.copy(theme = Theme.Dark)) }
      f.settings.settings.update { it.copy(tools = it.tools.copy(updateAllAutomatically = true)) }
      // The file is written asynchronously, so the test waits up to 10 s for it to hold the new
      // key before restarting.
      runBlocking { withTimeout(10_000) { while ("update_all_automatically" !in f.settings.settingsFile.readText()) delay(100) } }
      f.restart {
        assertEquals(Theme.Dark, it.settings.value.ui.theme)
        assertTrue(it.settings.value.tools.updateAllAutomatically)
        // The install location from the fixture's file survives alongside the changed fields.
        assertEquals(f.dir.path, it.settings.value.install_location)
      }
    }
  }

  @Test
  fun `a settings file with one broken field is backed up and its other fields are kept`() {
    // theme is given as an array, so that field alone is broken: the original text goes to
    // .settings.json~ and the tools setting still loads.
    StartFixture(""", "tools": {"update_all_automatically": true}, "ui": {"theme": ["dark"]}""").use { f ->
      assertTrue(File(f.dir, ".settings.json~").readText().contains("[\"dark\"]"))
      assertTrue(f.settings.settings.value.tools.updateAllAutomatically)
      assertEquals(f.dir.path, f.settings.settings.value.install_location)
    }
  }
}
