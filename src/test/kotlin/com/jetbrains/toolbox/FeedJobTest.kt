/*
 * Drives RemoteApplications.updateRemoteFeed against a TbeStandIn and checks three things: the
 * items it yields, a refused feed, and a resumed package download. Each Services builds its own
 * TbeStandIn from the options given and the real managers over one temporary home. It records the
 * TbeStandIn in standIns so cleanUp can close every one and delete the home after each test.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.download.getAuthHeaderIfRequired
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The tools feed job against the enterprise-server stand-in, with the services joined as createToolboxServices
 * joins them (the account providers, settings and certificates are given, not signed in or loaded).
 */
class FeedJobTest {
    /**
     * Settings, storage and downloads of every Services in a test all live under this directory.
     */
    private val home: File = Files.createTempDirectory("feed-job").toFile()
    private val standIns = mutableListOf<TbeStandIn>()

    private inner class Services(options: Array<String> = emptyArray()) {
        val standIn = TbeStandIn(*options).also { standIns += it }
        val settingsManager = testSettings(home)
        val downloadManager = DownloadManagerImpl(settingsManager, noCertificates, UIGlobalState())
        val configManager = EnterpriseConfigManagerImpl(noCertificates, standIn.configFile)
        // Signed in with the TbeStandIn's admin authorization. The feed filter, location provider,
        // link updater and downloader all share this account manager.
        val accountManager = signedInAccounts(standIn.baseUrl, standIn.adminAuthorization)
        val storageManager = StorageManagerImpl(home / ".storage.json")
        val linkUpdater = LinkUpdater(configManager, accountManager)
        val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), linkUpdater)
        val downloader = ApplicationFeedDownloader(accountManager, settingsManager, downloadManager, ProgressManager(), loader, storageManager)
        val remoteApps = RemoteApplications(
            FeedFilterManagerImpl(downloadManager, accountManager, configManager),
            FeedLocationProvider("test-user", linkUpdater, accountManager, settingsManager, storageManager),
            loader,
            downloader,
        )
    }

    @AfterTest
    fun cleanUp() {
        standIns.forEach { it.close() }
        home.deleteRecursively()
    }

    @Test
    fun `the feed of two tools comes through the enterprise server and becomes the available tools`() = runBlocking {
        val services = Services()
        services.remoteApps.updateRemoteFeed()

        // sortedBy is stable and keys only on the type, so each tool keeps the feed's own order.
        // That is why demo-tool 2.3.1 comes after 2.2 rather than being ordered by version.
        val items = services.remoteApps.remoteFeed.value.items.sortedBy { it.applicationType }
        assertEquals(listOf("demo-ide 1.0 DI-101.1", "demo-ide 0.9 DI-100.1", "demo-tool 2.3 203.4", "demo-tool 2.2 202.7", "demo-tool 2.3.1 203.5"), items.map { "${it.applicationType} ${it.version} ${it.build}" })
        val base = services.standIn.baseUrl
        // The package URL lives under the TbeStandIn's base URL, and the item asks for enterprise
        // authentication.
        assertEquals("$base/api/toolbox/downloads/tools.tbe.invalid/tools/demo-ide-1.0.tar.gz", items[0].downloadUrl)
        assertEquals(Authenticator.enterprise, items[0].auth)
        val served = services.standIn.work / "packages" / "demo-tool-2.3.tar.gz"
        // items[2] is demo-tool 2.3 in the sorted list. Its size and SHA-256 must equal those of
        // the package file in the TbeStandIn's work directory.
        assertEquals(served.length(), items[2].downloadSize)
        assertEquals(sha256(served.readBytes()).toHex(), items[2].checksums.single { it.alg == "sha-256" }.value)
    }

    @Test
    fun `a feed changed after signing is refused and the available tools stay as they were`() = runBlocking {
        val services = Services(arrayOf("--tamper"))
        // With --tamper the update throws ResultException, and remoteFeed keeps its earlier empty
        // list.
        assertFailsWith<ResultException> { services.remoteApps.updateRemoteFeed() }
        assertEquals(emptyList(), services.remoteApps.remoteFeed.value.items)
        // the feed itself was delivered: it is the client that refused it
        assertTrue(services.standIn.requests.any { "public-feed.feed.xz.signed" in it && "\"status\": 200" in it })
    }

    @Test
    fun `a cut package download resumes from where it stopped and passes the feed's checks`() = runBlocking {
        // --cut-after 100 is passed to TbeStandIn for the transfer that the final length check
        // below 100 bytes must show was completed.
        val services = Services(arrayOf("--cut-after", "100"))
        services.remoteApps.updateRemoteFeed()
        val item = services.remoteApps.remoteFeed.value.items.first()
        val target = home / "download" / "package.tar.gz"
        target.parentFile.mkdirs()
        val progress = ProgressManager().createProgress("download")

        // an unknown size (-1) makes the downloader ask for it with HEAD first, as for plugins
        val result = withContext(services.downloadManager.createSession()) {
            // Runs inside a download session, with the auth header derived from the item and the
            // signed-in accounts.
            services.downloadManager.fileDownloader.getFile(item.downloadUrl, target, -1, progress, item.getAuthHeaderIfRequired(services.accountManager))
        }

        assertIs<DownloadResult.Downloaded>(result)
        ApplicationPackageVerifier.verify(item, target)
        // Any length above 100 shows the download continued past the cut.
        assertTrue(target.length() > 100)
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
    /**
     * Formatting a Byte with %02x gives its unsigned value in two digits: -1 becomes ff and 10
     * becomes 0a.
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }
}
