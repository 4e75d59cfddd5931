/*
 * Runs real certificate managers and download sessions against local servers and checks what
 * reaches the UI as prompts. Processes started through start() and the TbeStandIn servers go into
 * closing and are stopped in reverse after each test. Each test subscribes to its prompt type with
 * prompts() before its first request, so a prompt raised by that request lands in the channel. The
 * tests cover an unknown server certificate declined or accepted across restarts, a proxy that
 * demands credentials before any request reaches the server, and a proxy tunnel whose target is
 * trusted only through enterprise certificates.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ProxyAuthSettings
import com.jetbrains.toolbox.datamodel.ProxySettings
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.security.cert.CertificateFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertIsNot
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * HTTPS trust and the proxy, with the certificate manager, download manager and UI events joined as
 * createToolboxServices joins them, against the enterprise-server stand-in (behind stubs/servers/tls_front.py
 * for HTTPS) and tinyproxy (Debian package) demanding Basic proxy credentials.
 */
class NetworkJobTest {
    private val closing = mutableListOf<AutoCloseable>()

    /**
     * Reverse order stops the last-started resources first.
     */
    @AfterTest
    fun cleanUp() = closing.reversed().forEach { it.close() }

    /**
     * stderr goes to the test output, and destroy is registered so the process ends after the
     * test.
     */
    private fun start(vararg command: String): Process =
        ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.INHERIT).start().also { closing += AutoCloseable(it::destroy) }

    /** The prompts the UI is sent, from now on. */
    private inline fun <reified T : UIEvent> UIGlobalState.prompts() = Channel<T>(Channel.UNLIMITED).also { prompts ->
        launch(start = CoroutineStart.UNDISPATCHED) { events.collect { if (it is T) prompts.send(it) } }
    }

    /** The version endpoint of the enterprise-server stand-in behind tls_front.py, and its new self-signed certificate. */
    private fun httpsStandIn(): Pair<String, File> {
        // The certificate and key are written into the server's work folder.
        val tbe = TbeStandIn().also { closing += it }
        val (cert, key) = File(tbe.work, "tls.crt") to File(tbe.work, "tls.key")
        start("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
            "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", key.path, "-out", cert.path).waitFor()
        // The front forwards TLS traffic to the server's host and port, which is its base URL
        // minus the scheme.
        val front = start("python3", "stubs/servers/tls_front.py", "--cert", cert.path, "--key", key.path, "--to", tbe.baseUrl.substringAfter("//"))
        // The front's first stdout line is its base URL, and the version path is appended to it.
        return front.inputStream.bufferedReader().readLine() + "/api/toolbox/version" to cert
    }

    /** tinyproxy on a free port, asking for ann's credentials. */
    private suspend fun proxy(dir: File): Int {
        // Binding port 0 lets the OS pick a free port, which is released at once for tinyproxy.
        val port = ServerSocket(0).use { it.localPort }
        val config = File(dir, "tinyproxy.conf").apply {
            writeText("Port $port\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\nBasicAuth ann s3cret\nLogLevel Info\n")
        }
        // -d keeps tinyproxy in the foreground, so the destroy registered by start() stops it.
        start("tinyproxy", "-d", "-c", config.path)
        // Polls a connection every 100 ms for up to 10 s until tinyproxy accepts.
        withTimeout(10_000) { while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) delay(100) }
        return port
    }

    @Test
    fun `an unknown server certificate is asked about, refused when declined, kept for later starts when accepted`() = runBlocking {
        val url = httpsStandIn().first
        val app = StartFixture().also { closing += it }
        // Subscribed before the first request so its prompt is not missed.
        val prompts = app.uiState.prompts<UIEvent.UntrustedCertificatePrompt>()
        // each start builds its certificate manager and download session anew over the same data folder
        fun startApp() = CertificateManagerImpl(app.settings, app.uiState).let { it to DownloadManagerImpl(app.settings, it, app.uiState).createSession() }

        val (certificates, session) = startApp()
        // The unknown certificate fails the request and raises the prompt.
        assertIsNot<DownloadResult.Downloaded>(session.getAsync(url, 1024).first)
        val asked = withTimeout(10_000) { prompts.receive() }.ctr
        assertEquals("CN=127.0.0.1", asked.subject)
        // false declines: the next request on the same session still fails.
        certificates.acceptCertificate(asked.id, false)
        assertIsNot<DownloadResult.Downloaded>(session.getAsync(url, 1024).first)

        // A fresh start over the same folder asks again, so the decline was not stored.
        val (again, nextSession) = startApp()
        assertIsNot<DownloadResult.Downloaded>(nextSession.getAsync(url, 1024).first)
        // true accepts and keeps the certificate: the settings now point the keystore at cacerts
        // in the data folder.
        again.acceptCertificate(withTimeout(10_000) { prompts.receive() }.ctr.id, true)
        assertEquals(File(app.dir, "cacerts").path, app.settings.settings.value.network.keystore?.location)

        // A third start downloads without asking, and no prompt is left in the channel.
        val (result, body) = startApp().second.getAsync(url, 1024)
        assertIs<DownloadResult.Downloaded>(result)
        assertTrue("minSupportedVersion" in body.decodeToString())
        assertTrue(prompts.tryReceive().isFailure)
    }

    @Test
    fun `a proxy asking for credentials prompts for them and the download goes through it once they are given`() = runBlocking {
        val tbe = TbeStandIn().also { closing += it }
        val port = proxy(tbe.work)
        // The proxy is set without credentials first.
        val settings = testSettings(tbe.work)
        settings.settings.update { it.copy(proxy = ProxySettings(ProxyType.HTTP, host = "127.0.0.1", port = port)) }
        val uiState = UIGlobalState()
        val prompts = uiState.prompts<UIEvent.ProxyCredentialsRequired>()
        val downloads = DownloadManagerImpl(settings, noCertificates, uiState)
        val url = "${tbe.baseUrl}/api/toolbox/downloads/tools.tbe.invalid/tools/demo-tool-2.3.tar.gz"

        // -1 as the length limit and the admin authorization; the request fails at the proxy.
        assertIsNot<DownloadResult.Downloaded>(downloads.createSession().getAsync(url, -1, null, tbe.adminAuthorization).first)
        assertTrue(withTimeout(10_000) { prompts.receive() }.proxyUrl.endsWith(":$port"))
        // No request reached the server, so the proxy stopped it.
        assertTrue(tbe.requests.isEmpty())

        // the user gives the credentials in the proxy settings
        settings.proxyPassword = "s3cret"
        // The password is set before the settings update, so it is in place when the changed proxy
        // settings are emitted.
        settings.settings.update { it.copy(proxy = it.proxy.copy(auth = ProxyAuthSettings("ann"))) }
        val target = File(tbe.work, "download.tar.gz")
        // The session is a coroutine context element, and getFile runs with it in the context.
        val result = withContext(downloads.createSession()) {
            downloads.fileDownloader.getFile(url, target, -1, ProgressManager().createProgress("download"), tbe.adminAuthorization)
        }
        assertIs<DownloadResult.Downloaded>(result)
        // The downloaded bytes equal the package file the server serves.
        assertEquals(File(tbe.work, "packages/demo-tool-2.3.tar.gz").readBytes().toList(), target.readBytes().toList())
    }

    @Test
    fun `an enterprise config's certificates are trusted, and a tunnel through the proxy carries the credentials up front`() = runBlocking {
        val (url, cert) = httpsStandIn()
        val app = StartFixture().also { closing += it }
        app.settings.proxyPassword = "s3cret"
        // Credentials are set before any request, so the tunnel through the proxy is authorized
        // from the first attempt.
        app.settings.settings.update { it.copy(proxy = ProxySettings(ProxyType.HTTP, host = "127.0.0.1", port = proxy(app.dir), auth = ProxyAuthSettings("ann"))) }
        val certificates = CertificateManagerImpl(app.settings, app.uiState)
        val trustStore = cert.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
        // A TbeMachineConfig built by answering, whose getHttpsTrustStore returns a list holding
        // the server's certificate.
        certificates.addEnterpriseCertificates(answering<TbeMachineConfig>("getHttpsTrustStore" to listOf(trustStore)))

        // No prompt collector exists here: the download succeeds without any acceptance, so trust
        // comes from the enterprise certificates alone.
        val (result, body) = DownloadManagerImpl(app.settings, certificates, app.uiState).createSession().getAsync(url, 1024)
        assertIs<DownloadResult.Downloaded>(result)
        assertTrue("minSupportedVersion" in body.decodeToString())
    }
}
