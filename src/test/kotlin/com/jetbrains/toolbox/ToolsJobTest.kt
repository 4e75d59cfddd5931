/*
 * Runs end-to-end tests of installing, updating, rolling back, purging, uninstalling, detecting
 * and relocating tools through ApplicationManagerImpl, with real services built over one temporary
 * folder. Each Tools instance wires those services against its own TbeStandIn, registers itself in
 * started and does a user-requested refresh before any test step. Tests that need earlier state
 * open a Tools, close it, then open a fresh Tools over the same folder, so the second start reads
 * what the first left on disk. Checks read the channel folder, .history.json, the local items
 * flow, the model and the requests that TbeStandIn records.
 */
package com.jetbrains.toolbox

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.AuthEvent
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.interop.cef.UpdateCheckFunction
import com.jetbrains.toolbox.interop.cef.collectSettingsChanges
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import compose.SnackbarManagerImpl
import compose.components.installSkippedVersion
import compose.views.AcceptLicenseAction
import compose.views.DeclineLicenseAction
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The installed-tools jobs against the enterprise-server stand-in (demo-tool: 2.2 202.7, 2.3 203.4, 2.3.1 203.5 and a
 * patch 203.4 -> 203.5), through ApplicationManagerImpl joined as createToolboxServices joins it. The OS links and the
 * remaining hosts (space, updates of the app itself) are fakes; statistics stay off.
 */
class ToolsJobTest {
    /**
     * Shared by every Tools of one test, so a later Tools sees the storage, keychain, downloads
     * and installed builds of an earlier one; cleanUp deletes it after each test.
     */
    private val dir: File = Files.createTempDirectory("tools-job").toFile()
    /**
     * Every Tools ever constructed, including those already closed by use; cleanUp closes them
     * all.
     */
    private val started = mutableListOf<Tools>()

    /** The app's services over [dir], started against a stand-in with [options]; [close] ends them as the app's exit does. */
    private inner class Tools(vararg options: String) : AutoCloseable {
        // The options go through unchanged, so a test shapes what this server offers, for example
        // "--wrong-checksum demo-tool".
        val standIn = TbeStandIn(*options)
        // Info and error messages land in one list in arrival order, so tests check the latest one
        // with last().
        val messages = mutableListOf<String>()
        private val notifications = object : Notifications {
            override suspend fun showInfoMessage(message: String) { messages += message }
            override suspend fun showErrorMessage(message: String) { messages += message }
            // The updates badge count is not observed by any test here.
            override fun setUpdatesCount(count: Long) {}
        }
        private val storage = StorageManagerImpl(dir / ".storage.json")
        private val keychain = KeychainImpl(selectBackend(dir, null))
        // Each construction overwrites .settings.json before the manager reads it, resetting the
        // install location to dir and turning shell scripts off; channel below therefore resolves
        // to dir/apps/demo-tool/ch-0.
        val settings = SettingsManagerImpl((dir / ".settings.json").apply {
            writeText("""{"install_location": "$dir", "shell_scripts": {"enabled": false}}""")
        }, storage, keychain, fake())
        val uiState = UIGlobalState()
        private val progressManager = ProgressManager()
        val downloadManager = DownloadManagerImpl(settings, noCertificates, uiState)
        private val scheduler = BackgroundTaskScheduler(downloadManager)
        private val analytics = JetBrainsAnalyticsImpl("test-device", (dir / "events.log").path, (dir / "sent.log").path,
            progressManager, settings, fake(), storage, null, keychain)
        val os = OSIntegrationManagerImpl.create(CommandLine(arrayOf()), dir / "toolbox.log")
        val statistics = StatisticsManagerImpl(os, settings, analytics)
        private val signedIn = signedInAccounts(standIn.baseUrl, standIn.adminAuthorization)
        // Answers getProviders with the signed-in providers for the server's admin authorization,
        // and getAuthEvent with a shared flow nothing emits to here, so no sign-in or sign-out
        // event ever reaches the services.
        private val accountManager = answering<AccountManager>("getProviders" to signedIn.providers, "getAuthEvent" to MutableSharedFlow<AuthEvent>())
        // Enterprise configuration is read from the config file TbeStandIn provides, which then
        // drives the feed links and filters built below.
        private val configManager = EnterpriseConfigManagerImpl(noCertificates, standIn.configFile)
        private val linkUpdater = LinkUpdater(configManager, accountManager)
        // One loader instance is shared by RemoteApplications and the feed downloader.
        private val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), linkUpdater)
        val remoteApps = RemoteApplications(
            FeedFilterManagerImpl(downloadManager, accountManager, configManager),
            FeedLocationProvider("test-user", linkUpdater, accountManager, settings, storage),
            loader,
            ApplicationFeedDownloader(accountManager, settings, downloadManager, progressManager, loader, storage),
        )
        val channelSettings = ChannelSettingsManager()
        private val history = LocalApplicationsHistoryHolderImpl()
        val localFeed = LocalApplicationsFeed(settings, uiState, notifications)
        val localApps = LocalApplications(localFeed, DetectedApplicationsFeed(remoteApps),
            downloadManager, channelSettings, accountManager)
        val modelHolder = ApplicationManagerModelHolderImpl()
        val pending = ApplicationPendingActions(progressManager)
        private val modelUpdater = ModelUpdater(localApps, remoteApps, channelSettings, modelHolder,
            ApplicationManagerModelBuilder(settings, channelSettings, history, localApps, emptyList()), ApplicationFilters())
        // Passed both as the link handler and in the settings-change list beside channelSettings.
        private val links = object : OSLinks(channelSettings) {
            override val name = "links"
            override fun getItemHelperPathImpl(item: LocalFeedItem, linkName: String) = ""
        }
        val projects = ProjectManagerImpl(emptyList(), statistics, SpaceVcsInfoProvider(fake(), HostResolver()), settings)
        val apps = ApplicationManagerImpl(
            localApps, remoteApps, projects,
            history, modelHolder, notifications, progressManager, pending, channelSettings,
            settings, storage, downloadManager, links, listOf(channelSettings, links), LocalApplicationsActiveHandler(channelSettings, history),
            emptyList(), statistics, SnackbarManagerImpl(statistics), scheduler, accountManager,
            ApplicationsRefresher(localApps, remoteApps, modelUpdater, modelHolder, storage, fake(), notifications, fake()),
            uiState,
        )

        // Registering before the refresh means cleanUp still closes this instance if the refresh
        // throws.
        init {
            started += this
            // The USER_REQUEST refresh loads the remote and local feeds and builds the model, so
            // tests start with the offered builds already known.
            runBlocking { refresh(ModelUpdateReason.USER_REQUEST) }
        }

        override fun close() {
            // Cancels every service that is a CoroutineScope, ending their background jobs before
            // the server shuts down.
            listOf(settings, storage, uiState, analytics, localApps, modelUpdater, apps).forEach(CoroutineScope::cancel)
            standIn.close()
        }

        /** The automatic updates of the tools and the app, started as createToolboxServices starts them. */
        fun startAutoUpdates() = AutoUpdateManager(
            UpdateManagerImpl(remoteApps, localApps, localFeed, notifications, progressManager, pending, settings, Capabilities(), statistics,
                UpdateManagerLocalApplicationsFilter(remoteApps, settings, Capabilities(), Build.version), uiState, SnackbarManagerImpl(statistics),
                CommandLine(arrayOf()), storage),
            settings, apps, progressManager, pending, modelHolder, UpdateCheckFunction,
        )

        /** What the app does after a local change or when the user asks: the feeds and the model are read again. */
        suspend fun refresh(reason: ModelUpdateReason = ModelUpdateReason.LOCAL_FEED_UPDATED) = apps.scheduleApplicationsListRefresh(reason)

        // Fixed to the first channel of demo-tool; demo-ide tests build their paths by hand.
        val channel get() = dir / "apps" / "demo-tool" / "ch-0"

        /** The channel's .history.json as "action build" lines. */
        fun history() = jsonx.parseToJsonElement((channel / ".history.json").readText()).jsonObject["history"]!!.jsonArray
            .map { it.jsonObject["action"]!!.jsonPrimitive.content + " " + it.jsonObject["item"]!!.jsonObject["build"]!!.jsonPrimitive.content }

        // Hidden entries such as .history.json or .channel.settings.json are dropped and names are
        // sorted, giving for example ["203.4", "203.5"]; the !! throws if the channel folder is
        // missing.
        fun builds() = channel.list()!!.filter { !it.startsWith(".") }.sorted()
    }

    /**
     * Runs after each test, also after a failing one.
     */
    @AfterTest
    fun cleanUp() {
        // Closes every Tools even if the test already closed it, so no service outlives the test
        // and locks the folder being deleted.
        started.forEach { it.close() }
        dir.deleteRecursively()
    }

    /** Build 203.4 installed while it is the newest, then, after a start that brings 203.5, updated as offered. */
    private suspend fun installedAndUpdated(): Tools {
        // The first start's "--released-by" option makes 203.4 the newest build offered; use
        // closes this instance before the second one starts.
        Tools("--released-by", "2026-12-02").use { it.apps.installApplication("demo-tool", "203.4").getOrThrow() }
        // A fresh start over the same folder now sees 203.5 as an update of the installed 203.4.
        return Tools().apply {
            apps.updateApplication("demo-tool", "ch-0")
            // Refreshes so the local items and model show the updated build before the test checks
            // them.
            refresh()
        }
    }

    @Test
    fun `a tool installs into its channel folder with its feed entry, history and channel settings`() = runBlocking {
        val tools = Tools()
        val installed = tools.apps.installApplication("demo-tool", "203.5").getOrThrow()

        val build = tools.channel / "203.5"
        assertEquals(build.path, installed.installDir)
        assertTrue((build / "bin" / "demo-tool.sh").canExecute())
        assertEquals("203.5", (build / "build.txt").readText().trim())
        // The build folder keeps its feed entry as .feed JSON, which holds the build number.
        assertTrue("\"build\": \"203.5\"" in (build / ".feed").readText())
        assertEquals(listOf("install 203.5"), tools.history())
        // The channel settings created at install carry a filter naming the tool.
        assertEquals("demo-tool", tools.channelSettings.loadChannelSettings(installed)!!.filter!!.applicationId)
        assertEquals(listOf(build.path), tools.localApps.localItems.value.map { it.installDir })
    }

    @Test
    fun `an update with a patch from the installed build downloads the patch only and keeps the old build for rollback`() = runBlocking {
        val tools = installedAndUpdated()

        assertEquals(listOf("203.4", "203.5"), tools.builds())
        assertEquals("203.5", (tools.channel / "203.5" / "build.txt").readText().trim())
        assertEquals(listOf("install 203.4", "update 203.5"), tools.history())
        // Only GET requests to download paths count, so feed and metadata requests do not affect
        // the check.
        val downloads = tools.standIn.requests.filter { "/downloads/" in it && "\"GET\"" in it }
        // The patch from 203.4 to 203.5 must be fetched, while the full 2.3.1 archive must not be,
        // which shows the patch path was taken.
        assertTrue(downloads.any { "demo-tool-203.4-203.5.patch.tar.gz" in it }, "$downloads")
        assertFalse(downloads.any { "demo-tool-2.3.1.tar.gz" in it }, "$downloads")
    }

    @Test
    fun `a roll back removes the updated build, goes back to the previous one and skips the update`() = runBlocking {
        val tools = installedAndUpdated()
        tools.apps.rollbackApplication("demo-tool", "ch-0")

        assertEquals(listOf("203.4"), tools.builds())
        assertEquals(listOf("install 203.4", "update 203.5", "rollback 203.4"), tools.history())
        assertEquals(listOf("203.4"), tools.localApps.localItems.value.map { it.build })
        // The build rolled away from is recorded as skipped in the channel filter, so the next
        // refresh does not offer it again as a normal update.
        assertEquals(listOf("203.5"), tools.channelSettings.loadChannelSettings(tools.localApps.localItems.value.single())!!.filter!!.skipped)
    }

    @Test
    fun `the build skipped by a roll back installs again into the channel that skipped it`() = runBlocking {
        val tools = installedAndUpdated()
        tools.apps.rollbackApplication("demo-tool", "ch-0")
        // Refreshes so the model picks up the skipped build; the wait below polls state for up to
        // ten seconds until an entry shows it.
        tools.refresh()
        // the tool's menu entry "Install skipped 2.3.1"
        val entry = withTimeout(10_000) { tools.apps.state.first { state -> state.local.any { it.skippedUpdate != null } } }.local.single()
        installSkippedVersion(tools.apps, entry)

        // Both builds sit under ch-0, so the skipped build went back into the same channel and not
        // a new one.
        assertEquals(listOf("demo-tool/ch-0/203.4", "demo-tool/ch-0/203.5"), tools.localApps.localItems.value.map { it.installDir.substringAfter("apps/") }.sorted())
        assertEquals(listOf("install 203.4", "update 203.5", "rollback 203.4", "update 203.5"), tools.history())
    }

    @Test
    fun `a scheduled purge keeps the previous build for rollback, the user's purge keeps only the current one`() = runBlocking {
        val tools = installedAndUpdated()
        // true is the scheduled purge, which keeps 203.4 for rollback; false is the user's purge,
        // which leaves only the active 203.5.
        tools.apps.purgeOldVersions(true)
        assertEquals(listOf("203.4", "203.5"), tools.builds())

        tools.apps.purgeOldVersions(false)
        assertEquals(listOf("203.5"), tools.builds())
        // Purging deletes folders but adds no history lines.
        assertEquals(listOf("install 203.4", "update 203.5"), tools.history())
    }

    @Test
    fun `an uninstall removes the channel folder and the tool from the installed ones`() = runBlocking {
        val tools = Tools()
        tools.apps.installApplication("demo-tool", "203.5").getOrThrow()
        tools.refresh()
        // the install's progress leaves the pending actions just after it returns
        tools.pending.waitNoPendingActionsAndLockAll {}
        tools.apps.uninstallApplication("demo-tool", "ch-0")

        assertFalse(tools.channel.exists())
        assertEquals(emptyList(), tools.localApps.localItems.value)
    }

    @Test
    fun `a package whose checksum differs from the feed's fails to install with its message and installs nothing`() = runBlocking {
        // This option makes the server serve demo-tool with a checksum differing from its feed.
        val tools = Tools("--wrong-checksum", "demo-tool")
        val result = tools.apps.installApplication("demo-tool", "203.5")

        // The whole stack trace is searched because the checksum text may sit in a cause rather
        // than the top message.
        assertTrue(result.exceptionOrNull()!!.stackTraceToString().contains("Wrong checksum"))
        // The message names the display name and version 2.3.1, not the build number 203.5.
        assertEquals("Failed to install Demo Tool 2.3.1", tools.messages.last())
        assertEquals(emptyList(), tools.localApps.localItems.value)
    }

    @Test
    fun `a build whose licence must be accepted installs nothing when declined and installs once accepted`() = runBlocking {
        val tools = Tools()
        // The first attempt fails and leaves the licence prompt as the modal UI state; the cast
        // below throws if any other state is shown.
        assertTrue(tools.apps.installApplication("demo-ide", "DI-100.1").isFailure)
        val asked = tools.uiState.state.value as UIModalState.LicenseAgreement
        val licence = asked.toolAndItem.item.licenseAgreement

        // Declining returns the UI to Normal and must leave no demo-ide folder behind.
        DeclineLicenseAction(licence, tools.apps)()
        assertEquals(UIModalState.Normal, tools.uiState.state.value)
        assertEquals(emptyList(), tools.localApps.localItems.value)
        assertFalse((dir / "apps" / "demo-ide").exists())

        // Accepting starts the install without waiting for it, so the test waits up to ten seconds
        // for the first non-empty local items.
        AcceptLicenseAction(licence, tools.apps, asked.toolAndItem)()
        val installed = withTimeout(10_000) { tools.localApps.localItems.first { it.isNotEmpty() } }
        assertEquals(listOf("demo-ide" to "DI-100.1"), installed.map { it.applicationType to it.build })
    }

    @Test
    fun `update all updates every installed tool that has an update and the list shows the new builds`() = runBlocking {
        // The older release limit offers 202.7 and DI-100.1 only, which become the outdated
        // builds.
        Tools("--released-by", "2026-11-15").use {
            it.apps.installApplication("demo-tool", "202.7").getOrThrow()
            // This first call only raises the licence prompt; its result is ignored, the licence
            // is accepted directly, and the second call installs.
            it.apps.installApplication("demo-ide", "DI-100.1")
            it.apps.acceptLicenseAgreement((it.uiState.state.value as UIModalState.LicenseAgreement).toolAndItem.item.licenseAgreement!!)
            it.apps.installApplication("demo-ide", "DI-100.1").getOrThrow()
        }
        // The new start offers 203.5 and DI-101.1, so both installed tools have updates.
        val tools = Tools()
        tools.apps.updateAllInstalledApplications()

        val entries = tools.modelHolder.model.value.localEntries
        assertEquals(listOf("203.5", "DI-101.1"), entries.map { it.localItem.build }.sorted())
        // With every tool updated, no default update remains counted.
        assertEquals(0, tools.modelHolder.model.value.getDefaultUpdatesCount())
    }

    @Test
    fun `a tool whose channel installs updates automatically is updated when the update shows`() = runBlocking {
        Tools("--released-by", "2026-11-15").use {
            val installed = it.apps.installApplication("demo-tool", "202.7").getOrThrow()
            // the tool's setting "Install updates automatically"
            it.channelSettings.updateSettings(installed.channel) { settings -> settings.installAutomatically = true }
        }
        val tools = Tools()
        tools.startAutoUpdates()

        // Auto updates run in the background, so history is polled every 100 ms for up to twenty
        // seconds until a second line appears.
        withTimeout(20_000) { while (tools.history().size < 2) delay(100) }
        assertEquals(listOf("install 202.7", "update 203.5"), tools.history())
    }

    @Test
    fun `update all tools automatically turns every installed tool's automatic updates on and off`() = runBlocking {
        val tools = Tools()
        val channels = listOf(tools.apps.installApplication("demo-tool", "203.5").getOrThrow(),
            tools.apps.installApplication("demo-ide", "DI-101.1").getOrThrow()).map { it.channel.channelDirectory / ".channel.settings.json" }
        // Reads each channel's own settings file; a missing or unreadable file yields null, which
        // never matches the expected list.
        fun automatically() = channels.map { runCatching { SelfSettings.parser.decodeFromString(ChannelSettings.serializer(), it.readText()).installAutomatically }.getOrNull() }
        // as createToolboxServices starts it
        tools.settings.launch(start = CoroutineStart.UNDISPATCHED) { collectSettingsChanges(tools.settings, tools.projects, tools.os, tools.statistics, tools.localFeed, tools.localApps, tools.apps) }
        // Turns the global option on, waits until both channels store true, then turns it off and
        // waits for false in both.
        for (on in listOf(true, false)) {
            tools.settings.settings.update { it.copy(tools = it.tools.copy(updateAllAutomatically = on)) }
            withTimeout(10_000) { while (automatically() != listOf(on, on)) delay(100) }
        }
    }

    @Test
    fun `a new install location moves the installed tools there, where the local feed finds them, once they fit`() = runBlocking {
        val tools = Tools()
        tools.apps.installApplication("demo-tool", "203.5").getOrThrow()
        val moved = dir / "moved"
        // sparse files bigger than the disk: the new location, not made yet, has no room for them
        val big = (1..4).map { tools.channel / "203.5" / "big-$it" }
        big.forEach { file -> RandomAccessFile(file, "rw").use { it.setLength(1L shl 42) } }
        tools.apps.updateToolsInstallLocation(moved.path)
        // The move runs when the local feed reacts to the changed setting, as
        // collectSettingsChanges triggers it.
        tools.localFeed.onSettingsChange(tools.settings, tools.localApps)
        assertTrue(tools.messages.last().startsWith("Not enough free space on target partition"), tools.messages.last())
        // A refused move keeps the old location in the settings and creates no target folder.
        assertEquals(dir.path, tools.settings.settings.value.install_location)
        assertFalse(moved.exists())
        // Without the big files the build fits, so the second attempt below succeeds.
        big.forEach { it.delete() }

        // as collectSettingsChanges handles the changed setting
        tools.apps.updateToolsInstallLocation(moved.path)
        tools.localFeed.onSettingsChange(tools.settings, tools.localApps)

        assertFalse(tools.channel.exists())
        assertEquals(moved.path, tools.settings.settings.value.install_location)
        // The local items now point at the build under the new location, found there by the local
        // feed.
        assertEquals(listOf((moved / "apps" / "demo-tool" / "ch-0" / "203.5").path), tools.localApps.localItems.value.map { it.installDir })
    }

    @Test
    fun `the block run with every action locked starts its own actions, and no other coroutine can`() = runBlocking {
        val pending = ApplicationPendingActions(ProgressManager())
        // Holding every action locked, the block first tries a subscription from another
        // coroutine, which must get null.
        pending.waitNoPendingActionsAndLockAll {
            val other = CoroutineScope(Dispatchers.Default).async {
                pending.subscribeUpdateAll(ProgressManager().createProgress("other"))
            }.await()
            assertNull(other)
            // Inside the locked block the caller's own subscription succeeds and is closed right
            // away to release it.
            val own = pending.subscribeUpdateAll(ProgressManager().createProgress("own"))
            assertNotNull(own).close()
        }
    }

    @Test
    fun `the disk usage counts the builds kept for rollback, not the active one, and the download cache`() = runBlocking {
        val tools = installedAndUpdated()
        // Sizes are computed from the model's local entries of the updated install, with 203.5
        // active and 203.4 kept.
        val usage = ApplicationDiskUsageImpl(tools.downloadManager, fake(), tools.settings)
        usage.recalculateSize(tools.modelHolder.model.value.localEntries)

        // Sums the lengths of all regular files below the folder, recursively.
        fun File.bytes() = walk().filter { it.isFile }.sumOf { it.length() }
        assertEquals((tools.channel / "203.4").bytes(), usage.diskUsage.value.oldBuildsBytes)
        assertEquals(tools.downloadManager.downloadDirectory.bytes(), usage.diskUsage.value.downloadCacheBytes)
        // The usage object is a coroutine scope of its own, so it is cancelled here.
        usage.cancel()
    }

    @Test
    fun `an IDE installed by hand is found from its desktop entry and matched to the feed`() = runBlocking {
        val tools = Tools()
        // Builds an install made by hand outside the tools folder, with a launcher script, a
        // build.txt and a desktop entry whose Exec points at that script.
        val ide = (dir / "opt" / "demo-ide").apply { (this / "bin").mkdirs() }
        // The path is relative to the working directory the tests run in.
        File("stubs/servers/tbe-data/tools/demo-ide/bin/demo-ide.sh").copyTo(ide / "bin" / "demo-ide.sh")
        (ide / "build.txt").writeText("DI-101.1")
        val entries = (dir / "applications").apply { mkdirs() }
        (entries / "jetbrains-demo-ide.desktop").writeText(
            "[Desktop Entry]\nType=Application\nName=Demo IDE\nExec=\"${ide / "bin" / "demo-ide.sh"}\" %f\nStartupWMClass=jetbrains-demo-ide\n")

        // the Linux scanner over this folder of desktop entries instead of the user's ones
        val scanner = object : DetectedApplicationsScanner(tools.localApps) {
            // Scans only this test's desktop entries folder, passing each install folder it finds
            // to the normal per-folder scan.
            override fun scan() = DetectedApplicationsScannerLinux(tools.localApps).findInstallDirs(listOf(entries)).forEach { scanApplicationByInstallDir(it) }
        }
        // Matching uses the remote feed's items; exactly one detection is expected.
        val detected = scanner.start(tools.remoteApps.remoteFeed.value.items).single()

        // build.txt reads "DI-101.1" but the detected build is "101.1", the number without its
        // product prefix.
        assertEquals("demo-ide" to "101.1", detected.applicationType to detected.build)
        // Compared with the canonical path, since detection resolves the folder from the desktop
        // entry's Exec line.
        assertEquals(ide.canonicalPath, detected.installDir)
        assertTrue(detected.isDetected)
    }
}
