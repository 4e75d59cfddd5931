package com.jetbrains.toolbox.accounts

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogWriter
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.CertificateManager
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.manager.StatisticsManager
import java.io.File
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/** The sign-in stand-in (stubs/servers/signin.py) on a free port; [base] is its URL. */
class SignInStandIn(vararg args: String) : AutoCloseable {
  /**
   * With port 0 the server picks a free port and prints its base URL as the first line of output.
   * Stderr is discarded so that an unread pipe cannot stall it.
   */
  private val process: Process = ProcessBuilder("python3", "stubs/servers/signin.py", "--port", "0", *args)
    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
  /**
   * This blocks until the server has started. Null means the server exited before printing
   * anything.
   */
  val base: String = process.inputStream.bufferedReader().readLine() ?: error("the stand-in did not start")

  /** Acts as the user's browser: opens [url] (quoting what needs it) and returns where the server sends it, the app's callback. */
  fun browse(url: String): String = (URI(url.replace("<", "%3C").replace(">", "%3E")).toURL().openConnection() as HttpURLConnection).run {
    // The Location is the app's callback, which goes to the protocol handler. It is not followed
    // here.
    instanceFollowRedirects = false
    // Reading the header is what sends the request.
    getHeaderField("Location").also { disconnect() } ?: error("no redirect from $url")
  }

  override fun close() = process.destroy()
}

/**
 * The account services over the data folder [dir], built as createToolboxServices builds them, with the
 * personal account's config URL set to the stand-in at [base]. Outside hosts are fakes: the browser
 * ([opened] gets each URL the app opens), statistics, and the certificates (CertificateManagerImpl is not in
 * the build). Notifications go to [messages], as the window is focused.
 */
class SignInHarness(val dir: File, val base: String) : AutoCloseable {
  /**
   * Unlimited capacity means trySend from the fake browser never drops a URL.
   */
  val opened = Channel<String>(Channel.UNLIMITED)
  val messages = Channel<String>(Channel.UNLIMITED)

  init {
    val settingsFile = File(dir, ".settings.json")
    // The settings are written only when absent, so a second harness over the same folder, which
    // acts as a restart, keeps what the first one saved.
    if (!settingsFile.exists()) settingsFile.writeText(
      """{"install_location": "${dir.path}", "shell_scripts": {"enabled": false}, "internal": {"jetbrains_account":
        {"base_url": "$base", "config_url": "$base/config/JetBrainsAccount.xml", "oauth2_client_id": ""}}}"""
    )
  }

  private val storage = StorageManagerImpl(File(dir, ".storage.json"))
  /**
   * The keychain backend comes from the storage, so storage must be built first.
   */
  val keychain = KeychainImpl(selectBackend(dir, storage.storage.value.preferredKeychain))
  val settings = SettingsManagerImpl(File(dir, ".settings.json"), storage, keychain, fake<OsShellScriptsManager>())
  private val uiState = UIGlobalState().apply { isWindowFocused = true }
  /**
   * getCertificatesChanged answers with a flow that never emits. Every other call gets nothing.
   */
  private val certificates = fake<CertificateManager> { name, _ -> if (name == "getCertificatesChanged") MutableSharedFlow<Unit>() else null }
  val downloadManager = DownloadManagerImpl(settings, certificates, uiState)
  /**
   * Each URL the app opens goes to [opened]. The fake always returns null, so nothing is launched.
   */
  private val osIntegration = fake<OSIntegrationManager> { name, args -> if (name == "openUrl") opened.trySend(args[0] as String); null }
  private val statistics = fake<StatisticsManager> { name, _ ->
    if (name == "getLogger") FeatureUsageLogger(1, "test", "test", 0, object : FeatureUsageLogWriter {
      override fun writeEvent(event: com.jetbrains.fus.reporting.model.lion3.LogEvent) {}
    }) else null
  }
  /**
   * All the account providers share one time provider and one client provider.
   */
  private val timeProvider = TimeProvider()
  private val clientProvider = ClientProvider(timeProvider, SecurityCodeProvider())
  val jba = JetBrainsAccountProviderImpl(settings, IntellijPreferenceManager(), NotificationsLinux(uiState), statistics,
    clientProvider, keychain, downloadManager, osIntegration, ProgressManager(), timeProvider)
  val space = SpaceAccountProviderImpl(clientProvider, keychain, downloadManager, osIntegration, statistics,
    NotificationsLinux(uiState), timeProvider, SpaceDetailsProvider)
  private val enterprise = ToolboxEnterpriseAccountProviderImpl(downloadManager, keychain, osIntegration,
    NotificationsLinux(uiState), timeProvider, EnterpriseConfigManagerImpl(certificates, File(dir, "enterprise-config.json")),
    statistics, clientProvider)
  /**
   * Tests poll this file to know that a background write has finished.
   */
  val accountsFile = File(dir, "accounts.json")
  val accountManager = AccountManagerImpl(accountsFile, WindowsKeychainFixer(storage, currentKeychain = keychain),
    BackgroundTaskScheduler(downloadManager), listOf(space, jba, enterprise), statistics)

  /** The path a `jetbrains://` link given on the command line takes. */
  val protocolHandler = JetBrainsProtocolHandler(listOf(accountManager))

  init {
    // The collector lives on uiState and is stopped when close cancels it. Sending to the
    // unlimited channel never suspends.
    uiState.launch { uiState.events.collect { if (it is UIEvent.InAppNotification) messages.send(it.message) } }
  }

  /**
   * The first read of the personal account's endpoints gives the built-in ones and starts fetching the config:
   * this waits until the endpoints are the stand-in's.
   */
  suspend fun fetchJbaConfig() = withTimeout(30_000) {
    // initiateLogin(true) returns the login URL without opening the browser. The URL starts with
    // [base] only once the fetched config is in use. The check repeats every 200 ms, for at most
    // 30 s.
    while (!jba.initiateLogin(true).startsWith(base)) delay(200)
    // This ends the login the probes started, so the next initiateLogin begins afresh.
    jba.cancelLogin()
  }

  /** Starts a login in the browser; returns the URL opened. */
  suspend fun jbaLoginUrl(): String {
    // Without the fetched config, the browser would be sent to the built-in endpoints.
    fetchJbaConfig()
    jba.initiateLogin(false)
    // initiateLogin(false) opens the URL through the fake OS integration, which puts it in
    // [opened].
    return opened.receive()
  }

  /** Signs in to the personal account through the browser and the callback; returns the account. */
  suspend fun signIn(server: SignInStandIn): JetBrainsAccount {
    protocolHandler.handle(URI(server.browse(jbaLoginUrl())))
    // The account appears asynchronously after the callback is handled, so this waits for it.
    return withTimeout(10_000) { jba.activeAccount.first { it != null }!! }
  }

  override fun close() {
    // Each of these is a CoroutineScope. Cancelling them stops the work they launched, including
    // the notification collector.
    listOf(accountManager, jba, space, enterprise, downloadManager, settings, storage, uiState).forEach(CoroutineScope::cancel)
  }

  /**
   * The companion's init runs when the class is first initialized, before any harness builds
   * IntellijPreferenceManager. In fake, toString, hashCode and equals are answered by identity
   * without reaching [answer]. Any other call without an answer gives null, or Unit for a method
   * returning Object.
   */
  companion object {
    init {
      // IntellijPreferenceManager writes the user's Java preferences: keep them out of the real home
      System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString())
    }

    /** An implementation of [T] that answers with [answer], or nothing. */
    inline fun <reified T> fake(crossinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }): T =
      Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
        when (method.name) {
          "toString" -> T::class.java.simpleName
          "hashCode" -> System.identityHashCode(proxy)
          "equals" -> proxy === args?.get(0)
          // a suspending Unit function returns Object
          else -> answer(method.name, args ?: arrayOf()) ?: Unit.takeIf { method.returnType == Any::class.java }
        }
      } as T
  }
}
