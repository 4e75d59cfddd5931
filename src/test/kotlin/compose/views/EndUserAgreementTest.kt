/*
 * Checks accepting the end user agreement. The acceptance is stored in Java preferences under a
 * key made for this run. The navigator replaces the agreement screen with Main and keeps no
 * history. The statistics choice must reach the settings file. A second SettingsManagerImpl on the
 * same file stands for the restart.
 */
package compose.views

import androidx.compose.runtime.mutableStateOf
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.JavaPreferences
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StartFixture
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.keychain.KeychainImpl
import java.io.File
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import navigation.NavigatorImpl
import navigation.Screen

class EndUserAgreementTest {
  @Test
  fun `accepting keeps the agreement and the statistics choice after a restart and replaces the agreement by the main screen`() {
    // A new key each run, because Java preferences outlive the test and could hold an earlier
    // acceptance; the finally block removes it.
    val key = "eua_test_${System.nanoTime()}"
    StartFixture().use { f ->
      try {
        assertFalse(EndUserAgreementManagerImpl(key).accepted)
        val navigator = NavigatorImpl(Screen.EndUserAgreement)

        // The true state is the statistics choice handed to the action, which is invoked at once.
        AcceptEndUserAgreementAction(EndUserAgreementManagerImpl(key), f.settings, navigator, mutableStateOf(true))()

        assertSame(Screen.Main, navigator.current.value)
        // No previous screen, so back cannot return to the agreement.
        assertNull(navigator.previousScreen.value)
        assertTrue(EndUserAgreementManagerImpl(key).accepted)
        // The settings file is written asynchronously, so the test polls it until the saved allow
        // flag appears.
        runBlocking { withTimeout(10_000) { while ("\"allow\": true" !in f.settings.settingsFile.readText()) delay(100) } }
        // Runs the storage's work on the calling thread under its own SupervisorJob, so a single
        // cancel below stops it.
        val storage = StorageManagerImpl(File(f.dir, ".storage.json"), coroutineContext = Dispatchers.Unconfined + SupervisorJob())
        val restarted = SettingsManagerImpl(f.settings.settingsFile, storage, KeychainImpl(selectBackend(f.dir, null)), f.scripts)
        assertTrue(restarted.settings.value.statistics.enabled)
        // Both are cancelled to stop their background work before the fixture's folder is removed.
        listOf(restarted, storage).forEach { it.cancel() }
      } finally {
        JavaPreferences.remove("privacy_policy", key)
      }
    }
  }
}
