package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LocalChannel
import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.ModelUpdater
import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.TbeStandIn
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.SignInHarness
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.getVmOptionsPath
import com.jetbrains.toolbox.intellij.IdeSideStandIn
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.NoPluginsProxy
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

/**
 * The organization's jobs against the enterprise-server stand-in (stubs/servers/tbe.py), over a data folder
 * holding the user enterprise-config.json the stand-in writes (its admin token included), with the services
 * joined as createToolboxServices joins them.
 */
class EnterpriseJobTest {
    /**
     * A new folder for each test, which is also the data folder the harness reads.
     */
    @TempDir
    lateinit var dir: File

    /**
     * demo-ide is the one application the organization allows, as the tools-list test checks.
     */
    private val server = TbeStandIn("--allow", "demo-ide")

    @AfterTest
    fun stop() = server.close()

    private fun organizationApp(): SignInHarness {
        // The config must be in place before the harness is built, because the enterprise provider
        // reads enterprise-config.json from this folder. overwrite keeps the copy from failing if
        // the file already exists.
        server.configFile.copyTo(dir / "enterprise-config.json", overwrite = true)
        return SignInHarness(dir, server.baseUrl)
    }

    /**
     * The cast exposes enterpriseConfigManager. It throws if the manager holds another
     * implementation.
     */
    private val SignInHarness.enterprise get() = accountManager.enterprise as ToolboxEnterpriseAccountProviderImpl

    /**
     * Polls every 100 ms, with a 10 s timeout.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(10_000) { while (!condition()) delay(100) }

    /** The account signed in with the admin token, once accounts.json holds it (no write is left running then). */
    private suspend fun SignInHarness.signedIn() = withTimeout(10_000) { enterprise.activeAccount.first { it != null }!! }
        .also { account -> until { accountsFile.exists() && account.id in accountsFile.readText() } }

    /** The tools feeds as the app reads them, through the organization's server and its filter. */
    private fun SignInHarness.remoteApps(): RemoteApplications {
        // The filter, link updater, location provider and downloader all share one config manager
        // and one account manager, so every one of them works against the organization's server.
        val configManager = enterprise.enterpriseConfigManager
        // Feed storage goes in its own file, apart from the harness's .storage.json.
        val storage = StorageManagerImpl(dir / "feeds.storage.json")
        val linkUpdater = LinkUpdater(configManager, accountManager)
        val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), linkUpdater)
        return RemoteApplications(
            FeedFilterManagerImpl(downloadManager, accountManager, configManager),
            FeedLocationProvider("test-user", linkUpdater, accountManager, settings, storage),
            loader,
            ApplicationFeedDownloader(accountManager, settings, downloadManager, ProgressManager(), loader, storage),
        )
    }

    /** The handler that applies the organization's settings to installed IDEs, and what it works with. */
    private inner class IdeSettings(val app: SignInHarness) : AutoCloseable {
        /**
         * Each IdeSettings builds its own feeds. installedIde updates them before reading.
         */
        val remoteApps = app.remoteApps()
        val channelSettings = ChannelSettingsManager()
        private val uiState = UIGlobalState()
        val localApps = LocalApplications(LocalApplicationsFeed(app.settings, uiState, NotificationsLinux(uiState)),
            DetectedApplicationsFeed(remoteApps), app.downloadManager, channelSettings, app.accountManager)
        private val history = LocalApplicationsHistoryHolderImpl()
        private val modelHolder = ApplicationManagerModelHolderImpl()
        private val notifications = EnterpriseNotificationManager(com.jetbrains.toolbox.accounts.TimeProvider())
        /**
         * The VM options manager, the plugin manager and the refresher share channelSettings and
         * localApps with the handler, so what one records, the others read.
         */
        val handler = EnterpriseApplicationHandler(app.downloadManager, app.enterprise.enterpriseConfigManager, app.accountManager,
            ApplicationPendingActions(ProgressManager()), channelSettings, localApps, history,
            EnterpriseVmOptionsManager(channelSettings, NoPluginsProxy, notifications),
            EnterprisePluginManager(app.downloadManager, channelSettings, ProgressManager(), notifications),
            ApplicationsRefresher(localApps, remoteApps,
                ModelUpdater(localApps, remoteApps, channelSettings, modelHolder,
                    ApplicationManagerModelBuilder(app.settings, channelSettings, history, localApps, emptyList()), ApplicationFilters()),
                modelHolder, StorageManagerImpl(dir / "refresher.storage.json"), SignInHarness.fake<UpdateManager>(),
                NotificationsLinux(uiState), app.accountManager.space),
        )

        /** The organization's IDE as installed from its package: channel folder, build folder and the channel's .vmoptions. */
        suspend fun installedIde(): LocalFeedItem {
            // The feed is fetched first. first throws if the organization's feed has no demo-ide
            // item.
            remoteApps.updateRemoteFeed()
            val feedItem: RemoteFeedItem = remoteApps.remoteFeed.value.items.first { it.applicationType == "demo-ide" }
            // ch-0 is the channel folder, and the build folder under it is named after the feed
            // item's build.
            val channelDir = dir / "apps" / "demo-ide" / "ch-0"
            val buildDir = (channelDir / feedItem.build).apply { mkdirs() }
            val item = LocalFeedItem.localApplication(feedItem, buildDir.path, buildDir.path, LocalChannel(false, channelDir, "demo-ide", "ch-0", false))
            // the IDE's own folders kept inside the test's folder (a missing one under the temp folder would be dropped)
            listOf("config", "plugins").forEach { (dir / it).mkdirs() }
            // The .vmoptions begins with the feed's content, then points the IDE's config and
            // plugin paths into the test folder, where the later checks look. The item must carry
            // intelliJPlatform.
            item.getVmOptionsPath().writeText(feedItem.intelliJPlatform!!.vmoptionsContent +
                "-Didea.config.path=${dir / "config"}\n-Didea.plugins.path=${dir / "plugins"}\n")
            return item
        }

        /**
         * Cancels the config manager and the local apps. The harness cancels its own scopes when
         * it closes.
         */
        override fun close() = listOf(app.enterprise.enterpriseConfigManager, localApps).forEach(CoroutineScope::cancel)
    }

    /**
     * Blank lines are dropped so the checks see options only.
     */
    private fun LocalFeedItem.vmOptions() = getVmOptionsPath().readLines().filter { it.isNotBlank() }

    @Test
    fun `a user config with its admin token signs in to the organization`(): Unit = runBlocking {
        organizationApp().use { app ->
            val account = app.signedIn()
            assertEquals("u-2001" to "Ann Example", account.id to account.fullName)
            assertEquals(server.baseUrl, account.tbeServerUrl)
            // the admin's token is the one the app hands on, and it was good for the user's details
            assertEquals(server.adminAuthorization, app.enterprise.getToken(account.id).accessToken)
            // Each log line is one JSON record. This finds a user-details request answered with
            // status 200.
            assertTrue(server.requests.any { "/api/users/me" in it && "\"status\": 200" in it })
        }
    }

    @Test
    fun `the tools list holds only what the organization allows`(): Unit = runBlocking {
        organizationApp().use { app ->
            app.signedIn()
            val remoteApps = app.remoteApps()
            remoteApps.updateRemoteFeed()
            // distinct folds several items of one type into one entry, so the list shows which
            // types came through.
            assertEquals(listOf("demo-ide"), remoteApps.remoteFeed.value.items.map { it.applicationType }.distinct())
        }
    }

    @Test
    fun `an installed IDE gets the organization's VM options, disabled plugins and required plugin`(): Unit = runBlocking {
        organizationApp().use { app ->
            app.signedIn()
            IdeSettings(app).use { ide ->
                val item = ide.installedIde()
                ide.handler.onApplicationInstalled(item, ProgressManager().createProgress("install"))

                val options = item.vmOptions()
                // Only one heap size may remain: the organization's 1024m and not 750m.
                assertTrue("-Xmx1024m" in options && "-Xmx750m" !in options, "$options")
                assertTrue("-Dtbe.demo.organization=Example Org" in options && "-Djetbrains.tbe.appType=demo-ide" in options, "$options")
                // disabled_plugins.txt appears under the config path written into the .vmoptions.
                assertEquals("tbe.demo.unwanted", (dir / "config" / "disabled_plugins.txt").readText().trim())
                // The required plugin is unpacked under the plugins path named in the .vmoptions.
                assertTrue((dir / "plugins" / "tbe.demo.plugin" / "lib" / "README.txt").isFile)
            }
        }
    }

    @Test
    fun `a later apply keeps the user's own VM option edits and does not fetch an installed plugin again`(): Unit = runBlocking {
        organizationApp().use { app ->
            app.signedIn()
            IdeSettings(app).use { ide ->
                val item = ide.installedIde()
                ide.handler.onApplicationInstalled(item, ProgressManager().createProgress("install"))
                // the user drops one of the organization's options and adds one of their own
                item.getVmOptionsPath().writeText(item.vmOptions().filter { it != "-Dtbe.demo.organization=Example Org" }
                    .joinToString("\n", postfix = "\n-Dmine=1\n"))

                // The refresh applies the organization's settings again, over the file as the user
                // edited it.
                ide.handler.onApplicationRefresh(item, ProgressManager().createProgress("refresh"))

                val options = item.vmOptions()
                assertTrue("-Dmine=1" in options && "-Xmx1024m" in options, "$options")
                // The organization option the user removed stays removed, so the refresh does not
                // re-add every option.
                assertFalse("-Dtbe.demo.organization=Example Org" in options, "$options")
                // The installed plugin is recorded in the channel settings.
                assertEquals("tbe.demo.plugin", ide.channelSettings.loadChannelSettings(item)!!.enterpriseInstalledPlugins.single().pluginId)
                // There is one GET across both install and refresh, so the refresh did not
                // download the plugin again.
                assertEquals(1, server.requests.count { "/api/plugins/tbe.demo.plugin" in it && "\"GET\"" in it })
            }
        }
    }

    @Test
    fun `an IDE asking on the command line with its own token gets the organization's token, one with another token nothing`(): Unit = runBlocking {
        organizationApp().use { app ->
            app.signedIn()
            IdeSettings(app).use { ide ->
                val item = ide.installedIde()
                ide.handler.onApplicationInstalled(item, ProgressManager().createProgress("install"))
                // The feed item file in the install folder is written and the local feed reloaded,
                // so localApps lists the IDE.
                LocalFeedItem.getFeedItemFile(item.installDir).writeText(jsonx.encodeToString(RemoteFeedItem.serializer(), item.feedItem))
                ide.localApps.updateLocalFeed()
                val answers = Channel<String>(Channel.UNLIMITED)
                // A local server on a free port records the Authorization header and body of each
                // call to /cb. It answers 200 with no body, shown by -1.
                val callback = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
                    createContext("/cb") { exchange ->
                        answers.trySend("${exchange.requestHeaders.getFirst("Authorization")} ${exchange.requestBody.readBytes().decodeToString()}")
                        exchange.sendResponseHeaders(200, -1)
                        exchange.close()
                    }
                    start()
                }
                // the running IDE, which writes the port file its .vmoptions name
                IdeSideStandIn("ide", "--vmoptions", item.getVmOptionsPath().path).use {
                    val auth = EnterpriseIntelliJAuthManager(ide.localApps, app.accountManager, app.enterprise.enterpriseConfigManager,
                        app.downloadManager, IntellijAddressParser)
                    // Builds an auth request the way an IDE puts it on the command line, with cbt
                    // as the callback token.
                    fun request(token: String) = CommandLine(arrayOf("--enterprise-auth-token", token, "--enterprise-auth-callback",
                        "http://127.0.0.1:${callback.address.port}/cb", "--enterprise-auth-callback-token", "cbt")).getEnterpriseAuthRequest()!!
                    auth.handleCommand(request("another-token"))
                    // The IDE's own token is the toolbox.notification.token property in its
                    // channel .vmoptions.
                    auth.handleCommand(request(IntelliJSettings.getChannelVmOptions(item).getSystemProperty("toolbox.notification.token")!!))
                }
                callback.stop(0)
                // The callback receives the callback token as Authorization and a success body
                // carrying the admin's authorization as the access token.
                assertEquals("""cbt {"type":"success","accessToken":"${server.adminAuthorization}","expiresAt":null}""", answers.receive())
                // No second answer arrived, so the request with the other token got nothing.
                assertTrue(answers.isEmpty)
            }
        }
    }

    @Test
    fun `leaving the organization removes its config and signs its account out`(): Unit = runBlocking {
        organizationApp().use { app ->
            val account = app.signedIn()
            val configManager = app.enterprise.enterpriseConfigManager
            // what the leaving dialog does
            app.enterprise.logout(account.id)
            // The account is logged out first, then the organization is left.
            configManager.leaveOrganization()

            // Leaving deletes the user config file and clears solidConfig.
            assertFalse((dir / "enterprise-config.json").exists())
            assertNull(configManager.solidConfig.value)
            assertNull(withTimeout(10_000) { app.enterprise.activeAccount.first { it == null } })
            // With the organization gone, a token request for the old account needs a new login.
            assertFailsWith<com.jetbrains.toolbox.accounts.LoginRequiredException> {
                withContext(app.downloadManager.createSession()) { app.enterprise.getToken(account.id) }
            }
            // the account is kept, marked as needing a new login
            until { "\"refreshExpiresIn\": 0" in app.accountsFile.readText() }
        }
    }
}
