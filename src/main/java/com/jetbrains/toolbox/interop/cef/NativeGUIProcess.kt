/*
 * Builds the whole Toolbox service graph for one process and returns the native API object that
 * handles protocol links and command-line arguments. createToolboxServices first sets JVM
 * properties, then creates storage, keychain, settings and OS integration. It returns early with
 * an IntegratedAppNativeApi when the startup integration tasks report that they handled the run.
 * Otherwise it wires accounts, feeds, local and remote applications, projects, updates and
 * enterprise handlers in dependency order, each constructor taking objects built before it. It
 * then launches long-running collectors on the managers' scopes and sets up the UI, tray icon and
 * optional global hotkey before passing the command-line arguments to the returned NativeApi.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.keychain.selectBackend
import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationFeedDownloader
import com.jetbrains.toolbox.ApplicationFeedJSONLoader
import com.jetbrains.toolbox.ApplicationFilters
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelBuilder
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.AutoUpdateManager
import com.jetbrains.toolbox.BackgroundTaskScheduler
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.Capabilities
import com.jetbrains.toolbox.CertificateManagerImpl
import com.jetbrains.toolbox.ChannelSettingsManager
import com.jetbrains.toolbox.CommandLine
import com.jetbrains.toolbox.CustomNameSettingsModelSectionProvider
import com.jetbrains.toolbox.DetectedApplicationsFeed
import com.jetbrains.toolbox.DownloadManagerImpl
import com.jetbrains.toolbox.EndUserAgreementManagerImpl
import com.jetbrains.toolbox.FeedjetManagerImpl
import com.jetbrains.toolbox.FleetManager
import com.jetbrains.toolbox.FleetProtocolHandler
import com.jetbrains.toolbox.GlobalHotkey
import com.jetbrains.toolbox.HostResolver
import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.IntelliJSettingsModelSectionProvider
import com.jetbrains.toolbox.InternalModeProtocolHandler
import com.jetbrains.toolbox.JetBrainsAnalyticsImpl
import com.jetbrains.toolbox.JetBrainsProtocolHandler
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsActiveHandler
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.LocalApplicationsHistoryHolderImpl
import com.jetbrains.toolbox.LoggingNotifications
import com.jetbrains.toolbox.ModelUpdater
import com.jetbrains.toolbox.NotificationsLinux
import com.jetbrains.toolbox.NotificationsMac
import com.jetbrains.toolbox.NotificationsWindows
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManagerImpl
import com.jetbrains.toolbox.OnboardingManagerImpl
import com.jetbrains.toolbox.PerformanceMetricsImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.ProjectCache
import com.jetbrains.toolbox.ReSharperInstaller
import com.jetbrains.toolbox.ReSharperSettingsModelSectionProvider
import com.jetbrains.toolbox.RemoteApplications
import com.jetbrains.toolbox.ResourceLoader
import com.jetbrains.toolbox.SettingsManagerImpl
import com.jetbrains.toolbox.SignatureManager
import com.jetbrains.toolbox.SpaceAppAutoUpdateDisabler
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.div
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.StorageManagerImpl
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UninstallFeedbackHandler
import com.jetbrains.toolbox.UpdateManagerApplicationsFilter
import com.jetbrains.toolbox.UpdateManagerImpl
import com.jetbrains.toolbox.UpdateManagerLocalApplicationsFilter
import com.jetbrains.toolbox.deviceId
import com.jetbrains.toolbox.userIdOnMachine
import com.jetbrains.toolbox.VisualStudioApplicationsFilter
import com.jetbrains.toolbox.Webserver
import com.jetbrains.toolbox.accounts.AccountManagerImpl
import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.accounts.TimeProvider
import com.jetbrains.toolbox.accounts.oauth.client.SecurityCodeProvider
import com.jetbrains.toolbox.accounts.oauth.jba.JetBrainsAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceAccountProviderImpl
import com.jetbrains.toolbox.accounts.oauth.space.SpaceDetailsProvider
import com.jetbrains.toolbox.accounts.oauth.space.SpaceInstanceVerifier
import com.jetbrains.toolbox.accounts.oauth.space.SpaceLoginProtocolHandler
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.datamodel.UILanguage
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.datamodel.project.RemoteProject
import com.jetbrains.toolbox.demo.ToolboxUi
import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseApplicationHandler
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseIntelliJAuthManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.enterprise.EnterprisePluginManager
import com.jetbrains.toolbox.enterprise.EnterpriseVmOptionsManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseAccountProviderImpl
import com.jetbrains.toolbox.enterprise.filter.FeedFilterManagerImpl
import com.jetbrains.toolbox.entry.AppNativeApi
import com.jetbrains.toolbox.feed.FeedLocationProvider
import com.jetbrains.toolbox.feed.LinkUpdater
import com.jetbrains.toolbox.i18n.LocalizationApplicationHandler
import com.jetbrains.toolbox.intellij.IntelliJPluginsProxyImpl
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import com.jetbrains.toolbox.intellij.IntellijPreferenceManager
import com.jetbrains.toolbox.intellij.notification.IdeNotificationsProvider
import com.jetbrains.toolbox.intellij.notification.IntelliJUpdateNotifier
import com.jetbrains.toolbox.intellij.notification.processor.IdeConnector
import com.jetbrains.toolbox.intellij.notification.processor.IdeResponseManager
import com.jetbrains.toolbox.intellij.notification.processor.IdeRestartNotificationProcessor
import com.jetbrains.toolbox.intellij.notification.processor.IdeUpdateNotificationProcessor
import com.jetbrains.toolbox.intellij.notification.processor.NotificationProcessor
import com.jetbrains.toolbox.interop.logsDirectory
import com.jetbrains.toolbox.keychain.KeychainImpl
import com.jetbrains.toolbox.keychain.WindowsKeychainFixer
import com.jetbrains.toolbox.managers.ServiceManagerImpl
import com.jetbrains.toolbox.projects.ProjectManagerImpl
import com.jetbrains.toolbox.projects.SerializedFileManager
import com.jetbrains.toolbox.projects.local.IntelliJProjectSource
import com.jetbrains.toolbox.projects.local.VisualStudioProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceProjectSource
import com.jetbrains.toolbox.projects.remote.SpaceVcsInfoProvider
import com.jetbrains.toolbox.services.migrateDatalore
import com.jetbrains.toolbox.services.DataloreServiceImpl
import com.jetbrains.toolbox.services.SpaceServiceImpl
import com.jetbrains.toolbox.shell.OSShellLaunchers
import com.jetbrains.toolbox.shell.OSShellLaunchersEvents
import com.jetbrains.toolbox.shell.OSShellLaunchersSettingsModelSectionProvider
import com.jetbrains.toolbox.shell.OsShellScriptsManagerImpl
import com.jetbrains.toolbox.shell.ShellEnvironment
import com.jetbrains.toolbox.theme.ThemeManagerImpl

import compose.SnackbarManagerImpl

import java.io.File
import java.util.Locale

import javax.swing.SwingUtilities

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer

import org.tinylog.kotlin.Logger

import unnamed.TrayIcon

/**
 * File name resolved under the statistics folder created below; analytics receives it as a
 * canonical path for the event log.
 */
const val EVENT_LOG_RELATIVE_PATH = "events.log"

/**
 * File name, also resolved under the statistics folder, for the log of sent events, passed to
 * analytics right after the event log path.
 */
const val SENT_EVENT_LOG_RELATIVE_PATH = "sent-events.log"

/**
 * Runs once per process as the construction root. Most constructors take objects built earlier, so
 * the order of statements matters. Moving side-effecting steps such as property setting, directory
 * creation or settings updates would still compile but change behavior. Deprecation warnings are
 * suppressed for the whole function.
 */
@Suppress("DEPRECATION")
fun createToolboxServices(commandLine : CommandLine) : AppNativeApi {

    // Stops JNA from extracting its native library from the classpath; it is set first so it
    // applies before any service created below can load JNA.
    System.setProperty("jna.nounpack", "true")
    // The coroutine scheduler reads these properties when it is first initialized, so they are set
    // before any launch below; changing them after the scheduler has started would have no effect.
    System.setProperty("kotlinx.coroutines.io.parallelism", "256")
    // A core pool of 2 threads, with the 10 second keep-alive on the next line, lets extra workers
    // exit soon after load drops.
    System.setProperty("kotlinx.coroutines.scheduler.core.pool.size", "2")
    System.setProperty("kotlinx.coroutines.scheduler.keep.alive.sec", "10")
    System.setProperty("kotlinx.coroutines.scheduler.blocking.parallelism", "64")
    System.setProperty("kotlinx.coroutines.default.parallelism", "64")

    // Both filters are grouped once here and handed by reference to ModelUpdater much later.
    val filters = ApplicationFilters(
        UpdateManagerApplicationsFilter(),
        VisualStudioApplicationsFilter()
    )
    StandardPaths.appLocalDataLocationFile.mkdirs() // which is also storage location
    // Created early because the shell scripts manager, the startup tasks and many later services
    // take it; its log file is toolbox.log in the logs directory.
    val osIntegrationManager = OSIntegrationManagerImpl.create(commandLine, logsDirectory / "toolbox.log")
    // The second argument is true in install mode or integrate-into-system mode and false for a
    // normal start.
    val storageManager = StorageManagerImpl(StandardPaths.appLocalDataLocationFile / ".storage.json", commandLine.isInstallMode() || commandLine.isIntegrateIntoSystem())
    // The backend is chosen from the app data folder and the preferred backend read from storage,
    // so storageManager must already exist.
    val keychain = KeychainImpl(selectBackend(StandardPaths.appLocalDataLocationFile, storageManager.storage.value.preferredKeychain))
    // Records the backend the keychain ended up with; update applies the copy atomically to the
    // storage state flow.
    storageManager.storage.update { it.copy(keychainBackend = keychain.backend) }
    val appSettings = ChannelSettingsManager()
    val shellScriptsManager = OsShellScriptsManagerImpl(ShellEnvironment(), osIntegrationManager, appSettings)
    // Settings depend on the keychain and the shell scripts manager, so both must be built before
    // this line.
    val settingsManager = SettingsManagerImpl(StandardPaths.appLocalDataLocationFile / ".settings.json", storageManager, keychain, shellScriptsManager)
    val userAgreementManager = EndUserAgreementManagerImpl()
    val onboardingManager = OnboardingManagerImpl(storageManager)
    // Automatic language selection runs only until the technical onboarding is marked finished, so
    // later starts never override the language setting here.
    if(!onboardingManager.technicalOnboardingFinished.value) {
        val systemLanguage = Locale.getDefault()
        // Takes the first UILanguage in declaration order that matches, not the best match. An
        // entry matches when its locale equals the system locale. Otherwise an entry with a
        // country other than simplified Chinese's is rejected, and the rest are compared by
        // language code. Example: system zh_TW against an entry zh_CN gives not equal, country CN
        // is not rejected, and zh equals zh, so it matches. System de_AT matches an entry whose
        // locale is just de, but an entry like pt_BR matches only pt_BR exactly.
        val language = UILanguage.values().firstOrNull {
            val language = it.locale
            when {
                language == systemLanguage -> true
                language.country.isNotEmpty() && language.country != Locale.SIMPLIFIED_CHINESE.country -> false
                else -> systemLanguage.language == language.language
            }
        } ?: UILanguage.EN
        // English is the fallback and is never written, so settings stay unchanged when English
        // matched or nothing else did.
        if (language != UILanguage.EN) {
            settingsManager.settings.update { it.copy(ui = it.ui.copy(language = language)) }
        }
    }
    // A single UIGlobalState is shared by notifications, feeds, managers and the UI, and its scope
    // runs the UI jobs launched near the end.
    val uiState = UIGlobalState()
    // Checks Linux, then Windows, then Mac; any other OS falls back to LoggingNotifications.
    val notifications = when {
        OS.isLinux -> NotificationsLinux(uiState)
        OS.isWindows -> NotificationsWindows(uiState)
        OS.isMac -> NotificationsMac(uiState)
        else -> LoggingNotifications()
    }
    val localFeed = LocalApplicationsFeed(settingsManager, uiState, notifications)
    val progressManager = ProgressManager()
    val certificateManager = CertificateManagerImpl(settingsManager, uiState)
    val configManager = EnterpriseConfigManagerImpl(certificateManager)
    val downloadManager = DownloadManagerImpl(settingsManager, certificateManager, uiState)
    // This scheduler is shared by the account manager, the service manager and the applications
    // manager.
    val scheduledData = BackgroundTaskScheduler(downloadManager)
    // Startup tasks run after settings and downloads exist but before analytics, accounts and the
    // UI are built. When they return true, the process only integrated into the system, and none
    // of the objects below are created.
    try {
        if (osIntegrationManager.performStartupTasks(settingsManager)) {
            Logger.info("Integrated into system")
            return IntegratedAppNativeApi()
        }
    } catch(t: Throwable) {
        Logger.error(t, "Failed to perform startup tasks")
    }
    // The mkdirs result is ignored, so an already existing statistics folder is fine.
    val statsFolder = File(StandardPaths.appLocalDataLocation, "statistics").also {
        it.mkdirs()
    }
    // Performance metrics are optional. If the constructor throws an Exception, analytics receives
    // null instead. Throwables that are not Exceptions still propagate out of this function.
    val performanceMetrics = try {
        PerformanceMetricsImpl()
    } catch (e: Exception) {
        Logger.error(e, "Failed to initialize performance metrics")
        null
    }
    // Analytics gets the device id, the two canonical log paths under statsFolder, and the
    // managers built so far, including the possibly null performance metrics.
    val analytics = JetBrainsAnalyticsImpl(
        deviceId(),
        (statsFolder / EVENT_LOG_RELATIVE_PATH).canonicalPath,
        (statsFolder / SENT_EVENT_LOG_RELATIVE_PATH).canonicalPath,
        progressManager,
        settingsManager,
        downloadManager,
        storageManager,
        performanceMetrics,
        keychain
    )
    // statistics wraps analytics and is handed to most services built after this point.
    val statistics = StatisticsManagerImpl(osIntegrationManager, settingsManager, analytics)
    val timeProvider = TimeProvider()
    // One ClientProvider and one TimeProvider are shared by all three account providers below.
    val clientProvider = ClientProvider(timeProvider, SecurityCodeProvider())
    val intelliJProxyPreferenceManager = IntellijPreferenceManager()
    val jbaProvider = JetBrainsAccountProviderImpl(settingsManager, intelliJProxyPreferenceManager, notifications,
        statistics, clientProvider, keychain, downloadManager, osIntegrationManager, progressManager, timeProvider)
    // SpaceDetailsProvider is passed without being constructed here, while every other argument is
    // an instance built above.
    val spaceAccountProvider = SpaceAccountProviderImpl(
        clientProvider, keychain, downloadManager, osIntegrationManager, statistics, notifications, timeProvider, SpaceDetailsProvider
    )
    val enterpriseInvitationManager = EnterpriseInvitationManagerImpl(settingsManager, configManager, notifications, uiState)
    // Accounts are kept in accounts.json under app data. The provider list holds the Space,
    // JetBrains Account and Toolbox Enterprise providers in that order. WindowsKeychainFixer
    // receives the storage manager and the keychain currently in use.
    val accountManager = AccountManagerImpl(
        StandardPaths.appLocalDataLocationFile / "accounts.json",
        WindowsKeychainFixer(storageManager, currentKeychain = keychain),
        scheduledData, listOf(
            spaceAccountProvider,
            jbaProvider,
            ToolboxEnterpriseAccountProviderImpl(
                downloadManager, keychain, osIntegrationManager, notifications, timeProvider, configManager, statistics, clientProvider
            )
        ), statistics
    )
    val signatureManager = SignatureManager()
    // dump is called once at creation; the same Capabilities instance feeds the feed loader, the
    // update manager and its local filter.
    val capabilities = Capabilities().also { it.dump() }
    val linkUpdater = LinkUpdater(configManager, accountManager)
    // One loader is shared by the feed downloader, remote applications and the feedjet manager, so
    // all feed parsing goes through the same signature manager and capabilities.
    val loader = ApplicationFeedJSONLoader(signatureManager, capabilities, linkUpdater)
    val downloader = ApplicationFeedDownloader(accountManager, settingsManager, downloadManager, progressManager, loader, storageManager)
    val feedFilterManager = FeedFilterManagerImpl(downloadManager, accountManager, configManager)
    val feedLocationProvider = FeedLocationProvider(userIdOnMachine(), linkUpdater, accountManager, settingsManager, storageManager)
    val remoteApps = RemoteApplications(feedFilterManager, feedLocationProvider, loader, downloader)
    // Kept as its own value because it is placed in applicationActivationHandlers and is also
    // passed alone to ApplicationManagerImpl.
    val activationHandler = osIntegrationManager.createActivationHandler(appSettings, settingsManager)
    val appShellLauncher = OSShellLaunchers(settingsManager, shellScriptsManager)
    val historyHolder = LocalApplicationsHistoryHolderImpl()
    val detectedAppsFeed = DetectedApplicationsFeed(remoteApps)
    val localApps = LocalApplications(localFeed, detectedAppsFeed, downloadManager, appSettings, accountManager)
    // The cache directory must exist before the serialized project files inside it are used.
    StandardPaths.toolboxCacheDir.mkdirs()
    val modelHolder = ApplicationManagerModelHolderImpl()
    // Space projects are cached in space_projects.json, and this one instance is used in both OS
    // branches below.
    val spaceProjectSource = SpaceProjectSource(
        downloadManager, spaceAccountProvider, SerializedFileManager(StandardPaths.toolboxCacheDir / "space_projects.json", ListSerializer(RemoteProject.serializer()))
    )
    // Windows adds a third source for Visual Studio projects, backed by vs_projects.json and the
    // local applications; other systems get only the IntelliJ and Space sources. IntelliJ projects
    // are cached in intellij_projects.json in both branches.
    val projectSources = if (OS.isWindows) {
        listOf(
            IntelliJProjectSource(modelHolder, ProjectCache(),
                osIntegrationManager,
                fileManager = SerializedFileManager(StandardPaths.toolboxCacheDir / "intellij_projects.json", ListSerializer(LocalProject.serializer()))),
            spaceProjectSource,
            VisualStudioProjectSource(modelHolder, localApps,
                SerializedFileManager(StandardPaths.toolboxCacheDir / "vs_projects.json", ListSerializer(LocalProject.serializer())))
        )
    } else {
        listOf(
            IntelliJProjectSource(modelHolder, ProjectCache(),
                osIntegrationManager,
                fileManager = SerializedFileManager(StandardPaths.toolboxCacheDir / "intellij_projects.json", ListSerializer(LocalProject.serializer()))),
            spaceProjectSource
        )
    }
    // The same SpaceServiceImpl is registered with the service manager and given to the VCS info
    // provider, so both see one Space service.
    val spaceService = SpaceServiceImpl(spaceAccountProvider, SpaceInstanceVerifier(downloadManager))
    val serviceManager = ServiceManagerImpl(listOf(
        spaceService,
        DataloreServiceImpl(storageManager)
    ), remoteApps, statistics, scheduledData)
    val spaceInfoProvider = SpaceVcsInfoProvider(spaceService = spaceService, HostResolver())
    val projectManager = ProjectManagerImpl(projectSources, statistics, spaceInfoProvider, settingsManager)
    val pendingBackgroundActions = ApplicationPendingActions(progressManager)
    val intelliJPluginsProxy = IntelliJPluginsProxyImpl(localApps, accountManager, settingsManager, downloadManager)
    val snackbarManager = SnackbarManagerImpl(statistics)
    // The local applications filter is built inline with remote apps, settings, capabilities and
    // Build.version of the running build.
    val updater = UpdateManagerImpl(
        remoteApps, localApps, localFeed, notifications, progressManager, pendingBackgroundActions,
        settingsManager, capabilities, statistics, UpdateManagerLocalApplicationsFilter(remoteApps, settingsManager, capabilities, Build.version),
        uiState, snackbarManager, commandLine, storageManager
    )
    // This same provider list goes to both the model builder and ApplicationManagerImpl.
    val settingsModelSectionProviders = listOf(
        IntelliJSettingsModelSectionProvider(appSettings, intelliJPluginsProxy),
        ReSharperSettingsModelSectionProvider(),
        OSShellLaunchersSettingsModelSectionProvider(settingsManager, shellScriptsManager),
        CustomNameSettingsModelSectionProvider(modelHolder)
    )
    val modelBuilder = ApplicationManagerModelBuilder(settingsManager, appSettings, historyHolder, localApps, settingsModelSectionProviders)
    val appManagerModelUpdater = ModelUpdater(localApps, remoteApps, appSettings, modelHolder, modelBuilder, filters)
    val applicationsRefresher = ApplicationsRefresher(
        localApps,
        remoteApps,
        appManagerModelUpdater,
        modelHolder,
        storageManager,
        updater,
        notifications,
        spaceAccountProvider
    )
    // One enterprise notification manager is shared by the VM options manager, the plugin manager
    // and the IDE notifications provider.
    val enterpriseNotificationManager = EnterpriseNotificationManager(timeProvider)
    val vmOptionsManager = EnterpriseVmOptionsManager(appSettings, intelliJPluginsProxy, enterpriseNotificationManager)
    val pluginManager = EnterprisePluginManager(downloadManager, appSettings, progressManager, enterpriseNotificationManager)
    val enterpriseHandler = EnterpriseApplicationHandler(downloadManager, configManager, accountManager, pendingBackgroundActions,
        appSettings, localApps, historyHolder, vmOptionsManager, pluginManager, applicationsRefresher
    )
    // Passed as one list to ApplicationManagerImpl. UninstallFeedbackHandler appears twice by
    // name: the outer one is the imported com.jetbrains.toolbox class, and the inner one is the
    // class in this package, fully qualified to avoid the clash.
    val applicationActivationHandlers = listOf(
        appSettings,
        activationHandler,
        appShellLauncher,
        IntelliJSettings(localApps, intelliJPluginsProxy),
        enterpriseHandler,
        ReSharperInstaller(appSettings, localApps, progressManager),
        SpaceAppAutoUpdateDisabler(localApps, appSettings),
        LocalizationApplicationHandler(settingsManager, appSettings, localApps, historyHolder, progressManager, downloadManager, pendingBackgroundActions),
        UninstallFeedbackHandler(localApps, com.jetbrains.toolbox.interop.cef.UninstallFeedbackHandler(uiState, snackbarManager, osIntegrationManager))
    )
    val localAppHandler = LocalApplicationsActiveHandler(appSettings, historyHolder)
    val diskUsage = ApplicationDiskUsageImpl(downloadManager, statistics, settingsManager)
    // The central manager; besides its many dependencies, it serves as the coroutine scope for
    // several jobs launched below.
    val appsManager = ApplicationManagerImpl(
        localApps,
        remoteApps,
        projectManager,
        historyHolder,
        modelHolder,
        notifications,
        progressManager,
        pendingBackgroundActions,
        appSettings,
        settingsManager,
        storageManager,
        downloadManager,
        activationHandler, applicationActivationHandlers,
        localAppHandler,
        settingsModelSectionProviders,
        statistics,
        snackbarManager,
        scheduledData,
        accountManager,
        applicationsRefresher,
        uiState
    )
    // Neither this checker nor the Webserver on the next line is stored, so any effect they have
    // must start from their constructors.
    EnterpriseAppVersionChecker(configManager, downloadManager, applicationsRefresher, updater, snackbarManager)
    Webserver(localApps, remoteApps, appsManager, uiState)
    // Each launch runs on the scope of the object it is called on, so the job lives as long as
    // that manager's scope.
    serviceManager.launch { migrateDatalore(serviceManager, appsManager, localApps, snackbarManager, uiState) }
    appsManager.launch { ModelFlowCollector(modelHolder, projectManager, notifications, appsManager, diskUsage, osIntegrationManager).execute() }
    // Not stored; like the checker above, any effect starts from its constructor.
    OSShellLaunchersEvents(appShellLauncher, appSettings, settingsManager, localApps, historyHolder)

    // Takes the updater and appsManager as a list, and is also the first entry in the protocol
    // handlers below.
    val feedjetManager = FeedjetManagerImpl(downloadManager, progressManager, listOf(updater, appsManager), notifications, loader, uiState)
    // Passed in this order to JetBrainsProtocolHandler; accountManager,
    // enterpriseInvitationManager and appsManager act as protocol handlers as well as managers.
    val protocolHandlers = listOf(
        feedjetManager,
        FleetProtocolHandler(localApps, remoteApps, pendingBackgroundActions, notifications, uiState,
            FleetManager(appsManager, localApps, remoteApps, appSettings), appsManager, osIntegrationManager),
        SpaceLoginProtocolHandler(serviceManager),
        accountManager,
        InternalModeProtocolHandler(settingsManager, notifications),
        enterpriseInvitationManager,
        appsManager
    )

    val protocolHandler = JetBrainsProtocolHandler(protocolHandlers)

    appsManager.launch { FeedRefresher(configManager, remoteApps, localApps, appsManager, storageManager).execute() }

    val connector = IdeConnector()
    val addressParser = IntellijAddressParser
    // Built whether or not IDE notifications are enabled, because only the processors below depend
    // on that setting.
    val ideNotificationsProvider = IdeNotificationsProvider(pendingBackgroundActions, updater, enterpriseNotificationManager)

    // Compared with false so that a null setting counts as enabled; only an explicit false skips
    // the IDE notification processors and the notifier.
    if (settingsManager.settings.value.internal.intelliJNotifications != false) {
        val ideResponseManager = IdeResponseManager(connector, addressParser)
        val ideNotifications = NotificationProcessor(
            IdeRestartNotificationProcessor(appsManager, statistics, ideResponseManager),
            IdeUpdateNotificationProcessor(appsManager, statistics, ideResponseManager)
        )
        // The notifier is not stored; it is wired to the model holder, pending actions, updater
        // and both notification processors.
        IntelliJUpdateNotifier(modelHolder, pendingBackgroundActions, updater, ideNotificationsProvider, ideNotifications)
    }
    // Not stored; UpdateCheckFunction is passed without being constructed, next to the updater and
    // managers built above.
    AutoUpdateManager(updater, settingsManager, appsManager, progressManager, pendingBackgroundActions, modelHolder, UpdateCheckFunction)

    settingsManager.launch { collectSettingsChanges(settingsManager, projectManager, osIntegrationManager, statistics, localFeed, localApps, appsManager) }
    appsManager.launch { I18nStateCollector(appsManager).execute() }
    accountManager.launch { AuthEventCollectionJob(accountManager, uiState, snackbarManager, notifications).run() }
    settingsManager.launch { LanguageSettingsCollectionJob(settingsManager, remoteApps, downloadManager, accountManager).run() }
    // Every settings value emitted by the flow goes to the collect method of one
    // SelfSettingsCollector instance, created once through the method reference.
    settingsManager.launch { settingsManager.settings.collect(SelfSettingsCollector(remoteApps, downloadManager, accountManager)::collect) }
    val themeManager = ThemeManagerImpl(settingsManager)
    // A graphics API given on the command line is written into settings before the setting is read
    // on the next lines, so it overrides the stored choice.
    commandLine.getGraphicsApi()?.let { api ->
        settingsManager.settings.update { settings ->
            settings.copy(internal = settings.internal.copy(graphicsApi = api))
        }
    }

    // GraphicsApi.Default leaves skiko.renderApi unset; any other value sets it to that API's
    // skikoName before the UI is built.
    settingsManager.settings.value.internal.graphicsApi.let {
        if (it != GraphicsApi.Default) {
            System.setProperty("skiko.renderApi", it.skikoName)
        }
    }
    // The Windows exception handler property is set on every OS, while auto DPI is enabled only on
    // Linux.
    System.setProperty("skiko.win.exception.handler.enabled", "true")
    if (OS.isLinux) {
        System.setProperty("skiko.linux.autodpi","true")
    }
    // The UI receives almost every manager built above; UiNavigation and UiStatistics wrap
    // appsManager, statistics and uiState for it.
    val ui = ToolboxUi(
        UiNavigation(appsManager,statistics,uiState, projectManager),
        UiStatistics(statistics,uiState),
        themeManager, appsManager, projectManager, accountManager,
        updater, diskUsage, osIntegrationManager, snackbarManager,
        settingsManager, storageManager,
        feedjetManager,
        userAgreementManager, ResourceLoader(downloadManager, progressManager), statistics,
        configManager, enterpriseInvitationManager, serviceManager, onboardingManager,
        shellScriptsManager, uiState
    )
    // True only for a snapshot build started with the debug flag and with
    // TOOLBOX_DEBUG_WITHOUT_LAUNCHER set exactly to true. In that mode the tray icon is disabled
    // and no global hotkey is registered.
    val onWindowsStarterMode =
        Build.isSNAPSHOT && commandLine.isDebug() && System.getenv("TOOLBOX_DEBUG_WITHOUT_LAUNCHER") == "true"
    val trayIcon = TrayIcon(
        enabled = !onWindowsStarterMode,
        themeManager = themeManager,
        uiGlobalState = uiState,
        toggleWindowVisibility = TrayIconAction(ui),
        quit = TrayIconStatistics(uiState, statistics)
    )

    // Four UI jobs share the uiState scope; the two collectUiEvents calls take different arguments
    // and run as separate jobs.
    uiState.launch { collectUiGlobalState(uiState, ui, trayIcon) }
    uiState.launch { collectUiEvents(uiState, snackbarManager, certificateManager, appsManager, settingsManager, ui) }
    uiState.launch { trackProgresses(progressManager, uiState, snackbarManager, appsManager) }
    uiState.launch { collectUiEvents(uiState, ui) }
    // With the minimize flag, the tray window is not shown automatically after the delay.
    if (!commandLine.isMinimize()) {
        uiState.launch { showTrayWindowAfterDelay(trayIcon, ui) }
    }

    // Reads the context class loader on the event dispatch thread, which starts it early
    val catchThreadClassLoader = Runnable {
        Thread.currentThread().contextClassLoader
    }
    SwingUtilities.invokeLater(catchThreadClassLoader)

    if (!onWindowsStarterMode) {
        // The hotkey starts from the current settings value, and syncHotkeyWithSettings then keeps
        // it in step with later settings changes.
        val hotkey = GlobalHotkey(trayIcon, GlobalHotkeyAction(trayIcon, ui))
        hotkey.setHotkey(settingsManager.settings.value.ui.hotkey)
        settingsManager.launch { syncHotkeyWithSettings(settingsManager, hotkey) }
    }
    // Log cleanup runs in the background on the appsManager scope and does not delay the return.
    appsManager.launch { cleanupLogs() }

    val enterpriseAuthManager = EnterpriseIntelliJAuthManager(localApps, accountManager, configManager, downloadManager, addressParser)
    // The enterprise auth manager built on the previous line is used only by this API object,
    // together with the combined protocol handler.
    val api = NativeApi(false, enterpriseAuthManager, protocolHandler, NativeApiAction(trayIcon, ui))

    // Arguments are logged through blurTokens rather than as given, then handled. With no
    // arguments the API is returned without handling anything.
    if (commandLine.arguments.isNotEmpty()) {
        Logger.info("Processing command line args: ${api.blurTokens(commandLine.arguments)}")
        api.handleCommandLineArguments(commandLine.arguments, false)
    }
    return api
}
