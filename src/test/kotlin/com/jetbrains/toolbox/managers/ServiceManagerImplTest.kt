/*
 * Builds the feed pipeline against an enterprise server process: config, signed-in accounts, link
 * updater, loader, filter, location provider and downloader all feed RemoteApplications.
 * ServiceManagerImpl then runs over a Space service and a Datalore service, whose names arrive
 * with the feed. Connecting Datalore opens its page through a fake that records URLs. The
 * connection is kept in storage, where a fresh DataloreServiceImpl finds it and where disconnect
 * clears it. Each fake answers by method name and returns null for other calls.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.TbeStandIn
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.accounts.SignInHarness.Companion.fake
import com.jetbrains.toolbox.accounts.SpaceAccountProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.datamodel.DataloreServiceConfig
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.noCertificates
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.signedInAccounts
import com.jetbrains.toolbox.testSettings
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir

class ServiceManagerImplTest {
  @TempDir
  lateinit var dir: File

  @Test
  fun `the feed names the services, and Datalore connects, opens its page, stays connected and is removed`(): Unit = runBlocking {
    TbeStandIn().use { tbe ->
      // the feed job as createToolboxServices joins it, against the enterprise-server stand-in
      val settings = testSettings(dir)
      val downloads = DownloadManagerImpl(settings, noCertificates, UIGlobalState())
      val config = EnterpriseConfigManagerImpl(noCertificates, tbe.configFile)
      // The accounts are signed in to the server with its admin authorization, so the link updater
      // routes feeds through it.
      val accounts = signedInAccounts(tbe.baseUrl, tbe.adminAuthorization)
      // One storage file is shared by the location provider, the downloader and both Datalore
      // instances, so a flag written by one is read by the others.
      val storage = StorageManagerImpl(File(dir, ".storage.json"))
      val linkUpdater = LinkUpdater(config, accounts)
      // The loader and the location provider get the same LinkUpdater, so feed URLs are rewritten
      // the same way in both.
      val loader = ApplicationFeedJSONLoader(SignatureManager(), Capabilities(), linkUpdater)
      val remoteApps = RemoteApplications(FeedFilterManagerImpl(downloads, accounts, config),
        FeedLocationProvider("test-user", linkUpdater, accounts, settings, storage), loader,
        ApplicationFeedDownloader(accounts, settings, downloads, ProgressManager(), loader, storage))

      val opened = mutableListOf<String>()
      // getAccounts yields an empty flow, so Space has no accounts.
      val space = SpaceServiceImpl(fake<SpaceAccountProvider> { name, _ -> if (name == "getAccounts") MutableStateFlow(emptyList<Any>()) else null }, SpaceInstanceVerifier(downloads))
      val services = ServiceManagerImpl(listOf(space, DataloreServiceImpl(storage)), remoteApps, fake(), BackgroundTaskScheduler(downloads))
      // The feed is applied asynchronously. Waiting until Datalore, at index 1 in the order passed
      // above, has a non-empty name shows the feed has reached the services.
      remoteApps.updateRemoteFeed()
      withTimeout(10_000) { services.services[1].info.first { it.name.isNotEmpty() } }
      assertEquals(listOf("Space", "Datalore"), services.services.map { it.info.value.name })

      // Every openUrl call on the fake adds its first argument to opened.
      services.connect("Datalore", DataloreServiceConfig(fake { name, args -> if (name == "openUrl") opened += args[0] as String; null }))
      // Connecting is done once serviceInstances emits a non-empty list, and its single instance
      // has id "datalore".
      assertEquals(listOf("datalore"), withTimeout(10_000) { services.serviceInstances.first { it.isNotEmpty() } }.map { it.id })
      assertTrue(opened.single().startsWith("https://www.jetbrains.com/datalore"))
      // the next start finds it connected
      withTimeout(10_000) { DataloreServiceImpl(storage).serviceInstances.first { it.size == 1 } }

      // Disconnect takes the instance id "datalore", not the service name "Datalore" that connect
      // uses.
      services.disconnect("datalore")
      withTimeout(10_000) { services.serviceInstances.first { it.isEmpty() } }
      // Disconnecting also writes dataloreConnected = false back to the shared storage.
      assertEquals(false, storage.storage.value.dataloreConnected)
    }
  }
}
