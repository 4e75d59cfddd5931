package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Settings, notifications and local tools over a throwaway data folder, built as createToolboxServices
 * builds them; the install location and the scripts folder are inside the folder. [messages] gets each
 * notification. Outside hosts (remote feed, accounts, downloads, OS integration) are fakes.
 */
class StartFixture(extraSettings: String = "") : AutoCloseable {
  val dir: File = Files.createTempDirectory("start").toFile()
  val messages = mutableListOf<String>()
  val notifications = object : Notifications {
    override suspend fun showInfoMessage(message: String) { messages += message }
    override suspend fun showErrorMessage(message: String) { messages += message }
    override fun setUpdatesCount(count: Long) {}
  }
  val uiState = UIGlobalState()
  /**
   * Built without an explicit coroutine context, unlike the restart in SettingsManagerImplTest.
   */
  private val storage = StorageManagerImpl(File(dir, ".storage.json"))
  val channelSettings = ChannelSettingsManager()
  val osIntegration = fake<OSIntegrationManager>()
  val scripts = OsShellScriptsManagerImpl(ShellEnvironment(), osIntegration, channelSettings)
  /**
   * The file is written before the manager is built, so the manager reads the install location and
   * scripts folder from it.
   */
  val settings = SettingsManagerImpl(File(dir, ".settings.json").apply {
    // [extraSettings] is spliced in before the closing brace and must begin with a comma.
    writeText("""{"install_location": "${dir.path}", "shell_scripts": {"location": "${dir.path}/scripts"}$extraSettings}""")
  }, storage, KeychainImpl(selectBackend(dir, null)), scripts)
  /**
   * Lazy, so tests that use only settings never build the local feed. updateLocalFeed runs once,
   * at first use.
   */
  val localApps by lazy {
    LocalApplications(LocalApplicationsFeed(settings, uiState, notifications), DetectedApplicationsFeed(fake()), fake(), channelSettings, fake())
      .apply { updateLocalFeed() }
  }

  override fun close() {
    // The scopes are cancelled before the folder is deleted, so no pending background write lands
    // in a removed folder.
    listOf(settings, storage, uiState).forEach(CoroutineScope::cancel)
    dir.deleteRecursively()
  }
}
