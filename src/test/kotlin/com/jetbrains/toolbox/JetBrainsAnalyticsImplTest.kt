/*
 * Drives the statistics path end to end: each test builds one or more StatisticsManagerImpl
 * objects with statistics(), logs events through their logger, then reads the event log, the sent
 * log or what reached the servers. Consent and the internal validateStats flag come from a
 * settings flow, and updating that flow later switches recording off. Uploads go either to
 * StatisticsServers, which answers the config request and records each JSON post, or through the
 * real download and certificate managers and an HTTPS proxy to a Python statistics service. stop()
 * releases the scopes, processes and temp folder held in the fields after each test.
 */
package com.jetbrains.toolbox

import com.jetbrains.fus.reporting.schema.EventLogGroup
import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.datamodel.InternalSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.StatisticsSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.manager.DownloadManager
import com.jetbrains.toolbox.manager.FileDownloader
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient
import org.junit.jupiter.api.Timeout

/**
 * The statistics path as createToolboxServices joins it. Unconfined coroutines make each logged event reach the event
 * log before the call returns; the 5-minute loop never runs (it waits 5 s first and the scope is cancelled).
 */
@Timeout(10)
class JetBrainsAnalyticsImplTest {
  /**
   * Every scope made by statistics(); its size also numbers the per-call folder, and stop()
   * cancels each one.
   */
  private val scopes = mutableListOf<CoroutineScope>()
  /**
   * One temp folder per test instance, holding every manager's folder plus the CA files and
   * keystore of the proxy test.
   */
  private val root = Files.createTempDirectory("stats").toFile()

  /**
   * Processes and fixtures to close after the test, in reverse of the order they were added.
   */
  private val closing = mutableListOf<AutoCloseable>()

  @AfterTest
  fun stop() {
    // The order is close, then cancel scopes, then delete the folder, so the processes and
    // coroutines that use files under root stop before the folder goes; reversing closes
    // later-started resources first.
    closing.reversed().forEach { it.close() }
    scopes.forEach { it.cancel() }
    root.deleteRecursively()
  }

  /**
   * Settings held in a plain MutableStateFlow seeded with the given SelfSettings, so a test
   * changes consent by updating the flow; its coroutineContext is the caller's test context.
   */
  private class TestSettings(settings: SelfSettings, override val coroutineContext: CoroutineContext) : SettingsManager {
    override val settings = MutableStateFlow(settings)
    override var proxyPassword = ""
  }

  /** Answers the statistics config and takes the upload, as the statistics servers would. */
  private class StatisticsServers(val percentTraffic: Int) : AbstractCoroutineContextElement(DownloadSession), DownloadSession, DownloadManager {
    /**
     * Each JSON body passed to post, in order; the send test counts it to tell whether an upload
     * happened.
     */
    val posted = mutableListOf<JsonObject>()
    /**
     * These members throw UnsupportedOperationException, so any call that reaches them surfaces as
     * a test failure.
     */
    override val httpClient: OkHttpClient get() = throw UnsupportedOperationException()
    /**
     * Only a URL ending in lion-v3-assistant.xml gets an answer: a Downloaded result with an XML
     * config naming the upload URL, the percent-traffic share and a white-list service. Every
     * other URL returns Failed with an empty body.
     */
    override suspend fun getAsync(url: String, maxLength: Long, progress: ActionProgress?, authorization: String?, suppressAuthorizationError: Boolean) =
      if (url.endsWith("lion-v3-assistant.xml")) {
        // percent-traffic is the constructor value: the send test expects a post with 100 and none
        // with 0.
        DownloadResult.Downloaded(null, null, null, null, "text/xml", 0) to
          """<config><service url="https://stats.test/upload" percent-traffic="$percentTraffic" white-list-service="https://stats.test/wl/"/></config>""".toByteArray()
      }
      else DownloadResult.Failed("not found") to ByteArray(0)
    override suspend fun post(url: String, query: Map<String, String>, authorization: String?) = throw UnsupportedOperationException()
    /**
     * Records the report and always answers Downloaded with an empty body.
     */
    override suspend fun post(url: String, json: JsonObject): Pair<DownloadResult, ByteArray> {
      posted += json
      return DownloadResult.Downloaded(null, null, null, null, "application/json", 0) to ByteArray(0)
    }
    override fun reconfigureHttpClient(certificateContext: CertificateManagerContext?) {}
    /**
     * The object is its own session; as an AbstractCoroutineContextElement keyed by
     * DownloadSession it can also sit in a coroutine context.
     */
    override fun createSession(): DownloadSession = this
    override fun cleanupDownloadDirectory(all: Boolean) {}
    /**
     * Hands back the progress it was given, unchanged.
     */
    override fun registerDownload(id: String, progress: ActionProgress) = progress
    override val downloadDirectory: File get() = throw UnsupportedOperationException()
    override val networkDownloadTimeout: Duration get() = throw UnsupportedOperationException()
    override val fileDownloader: FileDownloader get() = throw UnsupportedOperationException()
    override val coroutineContext: CoroutineContext get() = throw UnsupportedOperationException()
  }

  /**
   * Builds one manager over its own folder: a SupervisorJob with the Unconfined dispatcher as
   * context, the settings (appSettings if given, else TestSettings from consent and internal),
   * storage, event log, sent log and keychain in that folder, and the given servers as download
   * manager. When appSettings is passed, consent and internal are ignored.
   */
  private fun statistics(
    consent: Boolean,
    internal: InternalSettings = InternalSettings(),
    servers: DownloadManager = StatisticsServers(100),
    appSettings: SettingsManager? = null,
  ): StatisticsManagerImpl {
    val context = SupervisorJob() + Dispatchers.Unconfined
    scopes += CoroutineScope(context)
    // The folder is numbered by the scope count after the add: the first call in a test uses
    // root/1 and a second root/2, so two managers in one test never share an event log.
    val dir = File(root, "${scopes.size}").also { it.mkdirs() }
    val settings = appSettings ?: TestSettings(SelfSettings(statistics = StatisticsSettings(consent), internal = internal), context)
    val storage = StorageManagerImpl(File(dir, ".storage.json"), coroutineContext = context)
    val analytics = JetBrainsAnalyticsImpl(
      "test-device", File(dir, "events.log").path, File(dir, "sent-events.log").path, ProgressManager(), settings, servers,
      storage, PerformanceMetricsImpl(), KeychainImpl(selectBackend(dir, null)), context,
    )
    // The OS integration manager gets an empty command line and a log file in the same folder.
    return StatisticsManagerImpl(OSIntegrationManagerImpl.create(CommandLine(arrayOf()), File(dir, "toolbox.log")), settings, analytics)
  }

  /** What the install path (ApplicationManagerImpl.logInstallTool) and the menu's "Settings" entry log; an IDE's build carries its product code. */
  private fun installAndOpenSettings(statistics: StatisticsManagerImpl) {
    // The written line must carry the product code and build passed here; the first test checks
    // both.
    statistics.logger.logVararg(Fus.Counters.ToolAction.install, LogInstallToolAction(7, "IDEA-U", "finished", "IU-243.1.2", "succeeded", false))
    // The builder sets action, generator and tab; the first test finds the tab as the lowercase
    // string settings in the written JSON.
    statistics.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.OPEN
      generator = FusEnums.UIGenerator.MOUSE
      tab = FusEnums.UITab.SETTINGS
    }
  }

  /**
   * The per-call folder, found as the parent of the event log path.
   */
  private val StatisticsManagerImpl.statisticsFolder get() = File(jetBrainsAnalytics.logFilePath).parentFile

  /**
   * Same path as the sent log handed to JetBrainsAnalyticsImpl in statistics().
   */
  private val StatisticsManagerImpl.sentLog get() = File(statisticsFolder, "sent-events.log")

  private fun StatisticsManagerImpl.loggedEvents(): List<String> {
    // Flushes first so buffered events are on disk; a missing log file gives an empty list, which
    // is what a manager without consent should yield.
    runBlocking { jetBrainsAnalytics.flushEventLogFile() }
    return File(jetBrainsAnalytics.logFilePath).takeIf { it.exists() }?.readLines().orEmpty()
  }

  @Test
  fun `with consent installing and opening settings are written to the event log, without it nothing is`() {
    // Also catches the start-up race: the init coroutine logs the baseline through `logger` at once.
    val withConsent = statistics(consent = true)
    installAndOpenSettings(withConsent)
    val events = withConsent.loggedEvents()
    assertTrue(events.any { "\"baseline\"" in it })
    assertTrue(events.any { "\"id\":\"install\"" in it && "\"product\":\"IDEA-U\"" in it && "\"build\":\"IU-243.1.2\"" in it })
    assertTrue(events.any { "\"id\":\"self.settings\"" in it && "\"tab\":\"settings\"" in it })

    val withoutConsent = statistics(consent = false)
    installAndOpenSettings(withoutConsent)
    assertEquals(emptyList(), withoutConsent.loggedEvents())
    // Filtering file names on events catches both events.log and sent-events.log, so without
    // consent neither file is created.
    assertEquals(emptyList(), withoutConsent.statisticsFolder.list()!!.filter { "events" in it })
  }

  @Test
  fun `withdrawing consent in the settings stops recording`() {
    // Consent is withdrawn by updating the analytics' settings flow after the manager has started.
    val statistics = statistics(consent = true)
    (statistics.jetBrainsAnalytics as JetBrainsAnalyticsImpl).settingsManager.settings.update {
      it.copy(statistics = it.statistics.copy(enabled = false))
    }
    installAndOpenSettings(statistics)
    // Only install and self.settings are checked, so lines written before the change, such as the
    // start-up baseline, are allowed.
    assertFalse(statistics.loggedEvents().any { "install" in it || "self.settings" in it })
  }

  @Test
  fun `an os version the allowed list does not name is written anonymized, a named one unchanged`() {
    val statistics = statistics(consent = true)
    // gentoo is not on the allowed list and ubuntu is; the two lines appear in logging order,
    // which the indexes below rely on.
    statistics.logger.log(Fus.States.OS.version, "Linux/gentoo", "2.15")
    statistics.logger.log(Fus.States.OS.version, "Linux/ubuntu", "24.04")
    val versions = statistics.loggedEvents().filter { "\"id\":\"version\"" in it }
    assertEquals(2, versions.size)
    // An unlisted OS becomes Linux/other with an empty version.
    assertTrue("\"data\":{\"os\":\"Linux/other\",\"os_version\":\"\"}" in versions[0], versions[0])
    assertTrue("\"data\":{\"os\":\"Linux/ubuntu\",\"os_version\":\"24.04\"}" in versions[1], versions[1])
  }

  @Test
  fun `events the allowed list does not accept are not written unless validation is off`() {
    // A counter group with version 1 whose id the allowed list does not accept; its only event is
    // clicked.
    val unknown = EventLogGroup("toolbox.unknown", 1, EventLogGroup.Type.COUNTER).registerEvent("clicked")
    val statistics = statistics(consent = true)
    statistics.logger.log(unknown)
    // sparc is refused as an architecture value while arm64 is accepted.
    statistics.logger.log(Fus.States.OS.architecture, "sparc")
    statistics.logger.log(Fus.States.OS.architecture, "arm64")
    val events = statistics.loggedEvents()
    assertFalse(events.any { "clicked" in it || "sparc" in it })
    assertTrue(events.any { "\"architecture\":\"arm64\"" in it })

    // A second manager in its own folder, with validateStats off, writes the same refused value.
    val unvalidated = statistics(consent = true, internal = InternalSettings(validateStats = false))
    unvalidated.logger.log(Fus.States.OS.architecture, "sparc")
    assertTrue(unvalidated.loggedEvents().any { "sparc" in it })
  }

  /** The report carries deviceId(), which the program keeps in the Java preferences: not the user's own here. */
  private fun testPreferences() {
    // Sets the property only when none is given, so a value from the JVM command line wins; the
    // folder is toolbox-test-prefs under the temp dir.
    if (System.getProperty("java.util.prefs.userRoot") == null) {
      System.setProperty("java.util.prefs.userRoot", File(System.getProperty("java.io.tmpdir"), "toolbox-test-prefs").path)
    }
  }

  /** A stand-in of stubs/servers started with [command]: its first line printed, its address, then [lines]. */
  private inner class StandIn(vararg command: String) {
    /**
     * stderr goes to the test's own output, destroy is queued in closing so the process ends after
     * the test, and stdout is read line by line.
     */
    private val output = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
      .also { closing += AutoCloseable(it::destroy) }.inputStream.bufferedReader()
    /**
     * Blocks for the first output line; if the process ends without printing, the error names the
     * script, command[1].
     */
    val address = output.readLine() ?: error("${command[1]} did not start")
    /**
     * A daemon thread appends each later line to a CopyOnWriteArrayList, which the test thread can
     * read while lines still arrive; as a daemon it does not keep the JVM alive.
     */
    val lines = CopyOnWriteArrayList<String>().also { thread(isDaemon = true) { output.forEachLine(it::add) } }
  }

  @Test
  fun `sending posts the validated report and keeps it in the sent log, and sends nothing without consent`() {
    // Sets the preferences location before the report reads deviceId().
    testPreferences()
    val servers = StatisticsServers(100)
    val statistics = statistics(consent = true, servers = servers)
    installAndOpenSettings(statistics)
    // send() is suspending, so it runs inside runBlocking.
    runBlocking { statistics.send() }
    assertEquals(1, servers.posted.size)
    assertTrue("\"id\":\"install\"" in servers.posted[0].toString())
    assertTrue("\"install\"" in statistics.sentLog.readText())
    // After a send the install event is gone from the event log: it has moved to the sent log.
    assertFalse(statistics.loggedEvents().any { "install" in it })

    // A device outside the share of senders keeps the same sent log without uploading.
    val notSampled = StatisticsServers(0)
    // With percent-traffic 0 the send still moves events to the sent log but posts nothing.
    val kept = statistics(consent = true, servers = notSampled).also { installAndOpenSettings(it); runBlocking { it.send() } }
    assertEquals(0, notSampled.posted.size)
    assertTrue("\"install\"" in kept.sentLog.readText())

    val withoutConsent = StatisticsServers(100)
    val off = statistics(consent = false, servers = withoutConsent).also { installAndOpenSettings(it); runBlocking { it.send() } }
    assertEquals(0, withoutConsent.posted.size)
    // Without consent no sent log is even created.
    assertFalse(off.sentLog.exists())
  }

  /**
   * This test starts openssl and two Python processes, so it gets 60 seconds instead of the
   * class's 10.
   */
  @Test
  @Timeout(60)
  fun `the report reaches the statistics service stand-in through the proxy setting, and none without consent`() = runBlocking {
    testPreferences()
    // After its address the service prints lines such as report, event and POST lines, which the
    // assertions below read.
    val service = StandIn("python3", "stubs/servers/statistics.py")
    val (ca, caKey) = File(root, "ca.crt") to File(root, "ca.key")
    // A self-signed CA with a 2048-bit RSA key, no key passphrase and two days of validity;
    // waitFor makes the files exist before the proxy reads them.
    ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=Test CA",
      "-keyout", caKey.path, "-out", ca.path).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor()
    // The TLS front runs as a proxy with that CA, serving the host fus-config.example and
    // forwarding to the service; substringAfter drops the scheme, so only host and port are
    // passed.
    val proxy = StandIn("python3", "stubs/servers/tls_front.py", "--proxy", "--cert", ca.path, "--key", caKey.path,
      "--host", "fus-config.example", "--to", service.address.substringAfter("//"))
    // the user trusts the CA through the network.keystore setting
    val keystore = File(root, "trusted.p12")
    KeyStore.getInstance("PKCS12").apply {
      // load(null, null) starts an empty PKCS12 store; the CA is added as a trusted certificate
      // entry and the store is written to trusted.p12 with the password the settings below repeat.
      load(null, null)
      setCertificateEntry("test-ca", ca.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) })
      keystore.outputStream().use { store(it, "changeit".toCharArray()) }
    }
    val app = StartFixture(""", "statistics": {"allow": true}, "proxy": {"type": "http", "host": "127.0.0.1", "port": ${proxy.address.substringAfterLast(':')}},
      "network": {"keystore": {"location": "${keystore.path}", "password": "changeit"}}""")
    closing += app
    // Real certificate and download managers over the fixture's settings, so the upload goes
    // through the proxy setting and the keystore trust.
    val downloads = DownloadManagerImpl(app.settings, CertificateManagerImpl(app.settings, app.uiState), app.uiState)
    // Passing app.settings means consent comes from the fixture's settings file, not from the
    // consent argument.
    val statistics = statistics(consent = true, servers = downloads, appSettings = app.settings)

    installAndOpenSettings(statistics)
    statistics.send()
    // The service prints asynchronously, so the test polls every 50 ms for up to 10 s for a report
    // line.
    withTimeout(10_000) { while (service.lines.none { it.startsWith("report") }) delay(50) }
    // The report line names the deviceId() value and records=1.
    assertTrue("report TB device=${deviceId()} records=1" in service.lines.first { it.startsWith("report") })
    assertTrue(service.lines.any { it.startsWith("event toolbox.ui self.settings {\"action\": \"open\"") }, "${service.lines}")
    assertTrue(service.lines.any { it.startsWith("event toolbox.tool.action install") }, "${service.lines}")
    assertFalse(service.lines.any { it.startsWith("left out") })
    assertTrue("\"self.settings\"" in statistics.sentLog.readText())
    assertFalse(statistics.loggedEvents().any { "self.settings" in it })

    // Withdraws consent by replacing the statistics settings in the fixture's flow.
    app.settings.settings.update { it.copy(statistics = StatisticsSettings(false)) }
    // Waits until enabled follows the change, so the events below are logged after consent is
    // gone.
    withTimeout(10_000) { while (statistics.jetBrainsAnalytics.enabled) delay(50) }
    installAndOpenSettings(statistics)
    statistics.send()
    // Exactly one POST overall: the one from the first send, none from the second.
    assertEquals(1, service.lines.count { it.startsWith("POST") })
  }
}
