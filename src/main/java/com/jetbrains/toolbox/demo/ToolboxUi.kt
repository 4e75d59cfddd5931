/*
 * Creates, shows, hides and reuses the Toolbox window, which is built with Compose inside a Swing
 * Frame or Dialog. A show or hide request goes through toggleWindowVisibility, which on Windows
 * drops repeated requests and then posts toggleWindowVisibilityNow to the Swing thread. That
 * method shows the existing window again, hides it, or calls create to build a new one. Hiding
 * through hideWindow(Window) makes the window invisible at once and starts closeWindowJob, which
 * later disposes the window and clears composeWindow, composeApplicationWindow and focusListener,
 * so the next request builds a new window. savedState outlives each window, so rememberSaveable
 * values, including the navigator, carry over into the next one.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.LocalSaveableStateRegistry
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.EndUserAgreementManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.FeedjetManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.OS
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.OsShellScriptsManager
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.UISettings
import com.jetbrains.toolbox.datamodel.project.ProjectManager
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.exitGracefully
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.manager.OnboardingManager
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import com.jetbrains.toolbox.platform.setupWindowPlatformSpecific
import compose.ApplicationWindow
import compose.ComposeBaseWindow
import compose.Shortcut
import compose.SnackbarManagerImpl
import compose.navigation.Hotkey
import compose.navigation.Navigator
import compose.navigation.checkForUpdates
import compose.navigation.navigateBack
import compose.navigation.navigateToKitchenSink
import compose.navigation.navigateToSettings
import compose.navigation.quitApp
import java.awt.Color
import java.awt.Dimension
import java.awt.FileDialog
import java.awt.Frame
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.MouseInfo
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.imageio.ImageIO
import javax.swing.JFrame
import javax.swing.SwingUtilities
import jewel.BlockingOverlayState
import jewel.JewelTheme
import jewel.darkTheme
import jewel.lightTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import navigation.NavigatorImpl
import navigation.Screen
import org.tinylog.kotlin.Logger

/**
 * onWindowShown receives the current navigator whenever the window is shown or gains focus, and
 * onWindowHidden runs after each hide done by hideWindow(Window).
 */
class ToolboxUi(
  private val onWindowShown: (Navigator) -> Unit,
  private val onWindowHidden: () -> Unit,

  val themeManager: ThemeManager,
  val applicationManager: ApplicationManager,
  val projectManager: ProjectManager,
  val accountManager: AccountManager,
  val updateManager: UpdateManager,
  val diskUsage: ApplicationDiskUsage,
  val osIntegrationManager: OSIntegrationManager,
  val snackbarManager: SnackbarManagerImpl,
  val settingsManager: SettingsManager,
  val storageManager: StorageManager,
  val feedjetManager: FeedjetManager,
  val endUserAgreementManager: EndUserAgreementManager,
  val resourceLoader: ExternalResourceLoader,
  val statisticsManager: StatisticsManager,
  val enterpriseConfigManager: EnterpriseConfigManager,
  val enterpriseInvitationManager: EnterpriseInvitationManager,
  val serviceManager: ServiceManager,
  val onboardingManager: OnboardingManager,
  val osShellScriptsManager: OsShellScriptsManager,
  val uiGlobalState: UIGlobalState
) : CoroutineScope {
  /**
   * Every new window's SaveableStateRegistry is seeded from this map, and each focus loss merges
   * performSave results back into it. Values kept with rememberSaveable therefore survive the
   * window being disposed and created again.
   */
  val savedState = mutableMapOf<String, List<Any?>>()

  /**
   * The blocking overlay state, held by this instance rather than by the window content.
   */
  val blockingOverlayState = BlockingOverlayState()

  /**
   * Loaded once per instance. A missing resource yields null without an exception, and any error
   * while reading is logged and also gives null.
   */
  private val icon = try {
    Thread.currentThread().contextClassLoader.getResourceAsStream("toolbox.png")?.use {
      ImageIO.read(it)
    }
  } catch (t: Throwable) {
    Logger.error(t)
    null
  }

  // this is used to prevent rapid switching of window visibility
  private var lastShowStateChange = 0L

  // the last non-zero location requested for the window, reused when the window is opened
  private var lastKnownLocation = Point.zero

  /**
   * Each access builds a new SupervisorJob on the IO dispatcher, so the coroutines launched here
   * share no parent job. Launches that pass Dispatchers.Swing replace only the dispatcher.
   */
  override val coroutineContext: CoroutineContext
    get() = SupervisorJob() + Dispatchers.IO

  /**
   * Set by create and cleared by the delayed close in hideWindow(Window). The same instance is
   * also handed to ComposeApplicationWindow, which uses it for preventWindowFocusLoss.
   */
  var focusListener: ToolboxWindowFocusListener? = null

  /**
   * A pending delayed close. It is cancelled when the window is shown again, and replaced when
   * another hide starts.
   */
  private var closeWindowJob: Job? = null

  /**
   * Created on the first create call and then kept for the life of this instance; it is never made
   * visible.
   */
  private var dummyComponent: JFrame? = null

  /**
   * Non-null from the end of create until the delayed close runs. During that time a hidden window
   * can still be shown again.
   */
  private var composeApplicationWindow: ComposeApplicationWindow? = null

  /**
   * toggleWindowVisibilityNow uses whether this is null to choose between reusing the window and
   * calling create.
   */
  private var composeWindow: ComposeBaseWindow? = null

  /**
   * Assigned during the first composition of ToolboxWindowContent from rememberSaveable. A window
   * built later may therefore receive a navigator restored from savedState.
   */
  lateinit var navigator: NavigatorImpl

  /**
   * Must run on the Swing thread; toggleWindowVisibilityNow reaches it through invokeLater.
   */
  private fun create(initialScreen: Screen) {
    if (dummyComponent == null) {
      dummyComponent = JFrame().apply {
        defaultCloseOperation = JFrame.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        location = java.awt.Point(-1000000, -1000000)
        isVisible = false
      }
    }

    Logger.info("Created window with initial screen ${initialScreen.id}")
    // When lastKnownLocation is still zero, the window is placed near a corner of the screen under
    // the mouse.
    val (size, location) = fitWindowIntoScreen(lastKnownLocation)
    val uiSettings = settingsManager.settings.value.ui
    // Window mode builds a normal Frame; otherwise a Dialog is used as a popup.
    val composeWindow = if (uiSettings.windowMode) {
      ComposeBaseWindow.Frame()
    } else {
      ComposeBaseWindow.Dialog()
    }

    composeWindow.setTitle("JetBrains Toolbox")
    composeWindow.setIconImage(icon)
    composeWindow.setResizable(false)
    // Only popup dialogs outside macOS lose their native decorations.
    composeWindow.setUndecorated(!OS.isMac && !uiSettings.windowMode)
    composeWindow.setSize(size.width, size.height)
    composeWindow.setLocation(location.x, location.y)
    composeWindow.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE)
    val swingWindow: Window = composeWindow.window
    val background = if (themeManager.isDarkTheme().value) {
      darkTheme.background
    } else {
      lightTheme.background
    }
    // The AWT background follows the theme as it is at creation, converted channel by channel into
    // a java.awt.Color.
    swingWindow.background = Color(background.red, background.green, background.blue, background.alpha)
    // The canBeSaved lambda accepts every value, so objects that cannot be serialized, such as the
    // navigator, are kept as well.
    val saveableStateRegistry = SaveableStateRegistry(
      savedState
    ) { true }

    // On focus loss the window is hidden and the time is stamped, so on Windows a toggle within
    // 250 ms after that is ignored. The registry's current values are then merged into savedState.
    focusListener = ToolboxWindowFocusListener(
      isDialog = !uiSettings.windowMode,
      onFocusChanged = {
        uiGlobalState.isWindowFocused = it
      },
      onFocusGained = { onWindowShown.invoke(navigator) },
      onFocusLost = {
        hideWindow(it)
        lastShowStateChange = System.currentTimeMillis()
        saveableStateRegistry.performSave().let { newlyCollected ->
          savedState.putAll(newlyCollected)
        }
      }
    )
    swingWindow.addWindowFocusListener(focusListener)

    // Closing from the window controls only hides the window. Disposal comes later from the close
    // job, and ComposeApplicationWindow adds its own closing listener that drops its shortcuts.
    swingWindow.addWindowListener(object : WindowAdapter() {
      override fun windowClosing(e: WindowEvent?) {
        hideWindow(swingWindow)
      }
    })
    swingWindow.isAutoRequestFocus = true
    swingWindow.setPreferredSize(Dimension(size.width, size.height))
    // pack applies the preferred size before the window is first shown.
    swingWindow.pack()

    // On macOS the platform setup runs here, before the content is set, and runs again after the
    // window is shown, through the else branch below.
    if (OS.isMac) {
      setupWindowPlatformSpecific(composeWindow, uiSettings.windowMode)
    }

    // Routes Compose key events into the shortcut list that ApplicationShortcuts fills during
    // composition.
    val aWindow = ComposeApplicationWindow(composeWindow, focusListener)
    composeWindow.setContent(
      onPreviewKeyEvent = aWindow::onPreviewKeyEvent,
      onKeyEvent = aWindow::onKeyEvent,
      content = {
        ToolboxWindowContent(saveableStateRegistry, initialScreen, aWindow)
      }
    )
    composeApplicationWindow = aWindow

    swingWindow.isVisible = true
    uiGlobalState.isWindowShown = true
    // Location and size are applied again after the window becomes visible, in addition to the
    // values set before showing.
    swingWindow.setLocation(location.x, location.y)
    swingWindow.setSize(size.width, size.height)
    swingWindow.toFront()

    // On Windows a popup dialog stays always on top, and the platform setup is posted to run after
    // the current Swing event instead of running right away.
    if (OS.isWindows) {
      swingWindow.isAlwaysOnTop = !uiSettings.windowMode
      SwingUtilities.invokeLater {
        setupPlatformWindow(composeWindow, uiSettings)
      }
    } else {
      setupWindowPlatformSpecific(composeWindow, uiSettings.windowMode)
    }

    Logger.info("Using Compose Graphics API ${composeWindow.renderApi}")
    // Assigned last, so the window counts as existing only after it has been fully built and
    // shown.
    this.composeWindow = composeWindow
  }

  /**
   * Wraps one ComposeBaseWindow for the screens. It dispatches key events to the registered
   * shortcuts and forgets its window when disposed.
   */
  class ComposeApplicationWindow(
    composeWindow: ComposeBaseWindow,
    private val focusListener: ToolboxWindowFocusListener?
  ) : ApplicationWindow, CoroutineScope {

    /**
     * Becomes null once dispose runs. After that, window returns null and createFileDialog opens a
     * dialog without an owner.
     */
    private var _composeWindow: ComposeBaseWindow? = composeWindow
    private val shortcuts = mutableListOf<Shortcut>()
    /**
     * Holds one handler per key event type. The handler runs only when no shortcut handles the
     * event, as decided in onKeyEvent.
     */
    override val defaultKeyAction = mutableMapOf<KeyEventType, (KeyEvent) -> Boolean>()

    init {
      composeWindow.window.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) {
          dispose()
        }
      })
    }

    override val window: Window?
      get() = _composeWindow?.window

    /**
     * Reads the native handle through !!, so it is usable only before dispose.
     */
    override val handle: Long
      get() = _composeWindow!!.windowHandle

    /**
     * The owner is the live window when there is one. Each branch passes its own window type to
     * the matching FileDialog constructor.
     */
    override fun createFileDialog(): FileDialog {
      return when (val composeWindow = _composeWindow) {
        null -> {
          FileDialog(null as Frame?)
        }

        is ComposeBaseWindow.Frame -> {
          FileDialog(composeWindow.window)
        }

        is ComposeBaseWindow.Dialog -> {
          FileDialog(composeWindow.window)
        }
      }
    }

    /**
     * Like the outer class, each access creates a fresh SupervisorJob, here on the default
     * dispatcher.
     */
    override val coroutineContext: CoroutineContext
      get() = SupervisorJob()

    fun dispose() {
      shortcuts.clear()
      _composeWindow = null
    }

    fun onPreviewKeyEvent(key: KeyEvent): Boolean {
      // Only key-down events can trigger preview shortcuts, and other events are never consumed
      // here.
      if (key.type != KeyEventType.KeyDown) return false
      shortcuts
        .filter { it.hotkey.matches(key) && it.isOnPreviewEvent }
        .forEach { if (it.action()) return true }
      return false
    }

    private fun callDefaultKeyAction(keyEvent: KeyEvent) =
      defaultKeyAction[keyEvent.type]?.invoke(keyEvent) ?: false

    /**
     * A key-up event, or a key-down with no matching shortcut, goes to the default action. For
     * example, an unmatched Escape press calls defaultKeyAction[KeyDown] if one is set. When
     * shortcuts match but none returns true, the result is false and the default action is not
     * called.
     */
    fun onKeyEvent(key: KeyEvent): Boolean {
      if (key.type != KeyEventType.KeyDown) return callDefaultKeyAction(key)
      val matchedShortcuts = shortcuts
        .filter { it.hotkey.matches(key) && !it.isOnPreviewEvent }
      if (matchedShortcuts.isEmpty()) return callDefaultKeyAction(key)
      matchedShortcuts.forEach { if (it.action()) return true }
      return false
    }

    /**
     * Focus changes while the action runs never reach the listener, so they do not hide the
     * window. The listener is enabled again on the Swing thread, after 200 ms on Windows and on
     * the next dispatch elsewhere. Without a listener, the action simply runs.
     */
    override fun preventWindowFocusLoss(action: () -> Unit) {
      focusListener?.let {
        it.setEnabled(false)
        action()
        launch(Dispatchers.Swing) {
          if (OS.isWindows) {
            delay(200)
          }
          it.setEnabled(true)
        }
      } ?: action()
    }

    /**
     * The same hotkey may be added more than once; every entry stays and is tried in insertion
     * order. The returned Shortcut is the handle for removeShortcut.
     */
    override fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Boolean): Shortcut {
      val shortcut = Shortcut(hotkey, onPreviewEvent, action)
      shortcuts.add(shortcut)
      return shortcut
    }

    override fun removeShortcut(shortcut: Shortcut) {
      shortcuts.remove(shortcut)
    }
  }

  /**
   * Returns null when no pointer information is available or when the query throws.
   */
  private fun getMouseLocation(): Point? {
    return try {
      MouseInfo.getPointerInfo()?.let { Point(it.location.x, it.location.y) }
    } catch (t: Throwable) {
      null
    }
  }

  /**
   * Example on Windows with a 1920x1080 screen at 0,0, a bottom inset of 40 and a zero location:
   * height is min(864, 700) = 700, and the corner (1920, 1080) is clamped to x in 0..1480 giving
   * 1480, and y in 0..340 giving 340. On other systems the top-right corner (1920, 0) gives y
   * equal to the top inset.
   */
  private fun fitWindowIntoScreen(location: Point): Pair<IntSize, IntOffset> {
    val (screen, insets) = if (location == Point.zero) {
      getDisplaySize(getMouseLocation() ?: Point.zero)
    } else {
      getDisplaySize(location)
    }
    // Width is always 440. Height is 80% of the screen height, capped at 700, and is 700 when the
    // screen is unknown.
    val windowSize = IntSize(
      width = 440,
      height = if (screen == null) 700 else minOf((0.8 * screen.height).toInt(), 700)
    )
    // An explicit location is kept as given, and only the clamping below moves it.
    val savedLocation = if (location == Point.zero && screen != null) {
      if (OS.isWindows) {
        // bottom-right
        Point(screen.x + screen.width, screen.y + screen.height)
      } else {
        Point(screen.x + screen.width, screen.y) // top-right
      }
    } else {
      location
    }

    val adjustedLocation = if (screen != null) {
      // if we know the screen size, fit our window inside
      IntOffset(
        x = savedLocation.x.coerceIn(
          screen.x + insets.left,
          screen.x + screen.width - insets.right - windowSize.width
        ),
        y = savedLocation.y.coerceIn(
          screen.y + insets.top,
          screen.y + screen.height - insets.bottom - windowSize.height
        )
      )
    } else {
      // With no screen information, the requested location is used without any clamping.
      IntOffset(
        x = location.x,
        y = location.y
      )
    }
    Logger.info("Window $windowSize at $location -> $adjustedLocation")
    return windowSize to adjustedLocation
  }

  /**
   * forceShow skips the Windows debounce and shows the window even if it is already visible.
   */
  fun showWindow() {
    toggleWindowVisibility(forceShow = true)
  }

  /**
   * Unlike hideWindow(Window), this only makes the window invisible. It neither starts the delayed
   * close nor calls onWindowHidden.
   */
  fun hideWindow() {
    if (composeWindow != null) {
      SwingUtilities.invokeLater {
        hideWindowNow()
      }
    }
  }

  fun hideAndDispose() {
    if (composeWindow != null) {
      SwingUtilities.invokeLater {
        hideAndDisposeNow()
      }
    }
  }

  /**
   * Requests are dropped only on Windows, only without forceShow, and only within 250 ms of the
   * last change. For example, a second click 120 ms after the first is logged and ignored.
   */
  fun toggleWindowVisibility(location: Point = Point.zero, initialScreen: Screen? = null, forceShow: Boolean = false) {
    val currentTime = System.currentTimeMillis()
    val timePassedSinceLastToggle = currentTime - lastShowStateChange
    if (OS.isWindows && timePassedSinceLastToggle < 250 && !forceShow) {
      Logger.info("Repeated window show request in ${timePassedSinceLastToggle}ms")
      return
    }
    lastShowStateChange = currentTime
    // A zero location leaves the remembered location unchanged.
    if (location != Point.zero) {
      lastKnownLocation = location // remember the most recently requested location
    }
    SwingUtilities.invokeLater {
      toggleWindowVisibilityNow(forceShow, initialScreen)
    }
  }

  /**
   * Used only when no initialScreen is passed, so a pending modal state decides which screen a new
   * window opens on.
   */
  private fun toScreen(modalState: UIModalState): Screen {
    return when (modalState) {
      is UIModalState.CandidateEnterpriseConfig -> Screen.ProposeEnterpriseConfig(modalState.config)
      is UIModalState.FeedjetItem -> Screen.ProposeInstall(modalState.feedItem)
      is UIModalState.LicenseAgreement -> Screen.LicenseAgreement(modalState.toolAndItem)
      is UIModalState.Progress -> Screen.ModalAction(modalState.message)
      UIModalState.Normal -> Screen.Main
    }
  }

  private fun hideWindow(window: Window) {
    Logger.info("Hiding window")
    // A window that is already hidden triggers no second onWindowHidden call and no new close job.
    if (!window.isVisible) return
    // A repeated hide restarts the close delay from now.
    closeWindowJob?.cancel()
    closeWindowJob = launch(Dispatchers.Swing) {
      // outside of window mode the hidden window is kept for a while before it is closed
      if (!settingsManager.settings.value.ui.windowMode) {
        // Outside window mode the close waits reuseWindowTimeoutMillis, with a negative value
        // treated as 0. In window mode it runs as soon as the Swing thread reaches it.
        val waitForClose = maxOf(settingsManager.settings.value.internal.reuseWindowTimeoutMillis, 0)
        delay(waitForClose)
      }
      Logger.debug("Closing hidden window")
      try {
        window.isVisible = false
        window.dispose()
      } catch (t: Throwable) {
        Logger.error(t, "Failed to close hidden window")
      }
      // A failure while removing the listener is ignored, but the field is cleared in either case.
      focusListener?.let {
        runCatching {
          window.removeWindowFocusListener(it)
        }
        focusListener = null
      }

      // Clearing these references makes the next toggle call create instead of reusing a disposed
      // window.
      composeApplicationWindow?.dispose()
      composeApplicationWindow = null
      composeWindow = null
      closeWindowJob = null
      launch(Dispatchers.IO) {
        cleanUpHiddenWindow()
      }
    }
    // Runs before the delayed close, so the window disappears at once while its UI is kept for
    // reuse.
    window.isVisible = false
    uiGlobalState.isWindowShown = false
    onWindowHidden()
    launch(Dispatchers.IO) {
      cleanUpAfterHide()
    }
  }

  /**
   * The start screen is chosen in priority order: onboarding until it is finished, then the
   * end-user agreement until it is accepted, and only then initialScreen.
   */
  @Composable
  private fun ToolboxWindowContent(
    saveableStateRegistry: SaveableStateRegistry,
    initialScreen: Screen,
    composeApplicationWindow: ComposeApplicationWindow
  ) {
    CompositionLocalProvider(
      LocalSaveableStateRegistry provides saveableStateRegistry,
    ) {
      val startScreen : Screen = if (!onboardingManager.technicalOnboardingFinished.value) {
        Screen.Onboarding
      } else if (!endUserAgreementManager.accepted) {
        Screen.EndUserAgreement
      } else {
        initialScreen
      }

      // A navigator saved by an earlier window is restored from the registry, so createNavigator
      // runs only when none was saved.
      navigator = rememberSaveable {
        createNavigator(
          startScreen = startScreen,
          saveableStateRegistry = saveableStateRegistry
        )
      }

      // Runs again whenever startScreen changes, for example once the agreement is accepted.
      LaunchedEffect(startScreen) {
        navigateToStartScreen(startScreen)
      }

      val modelState = applicationManager.state.collectAsState()
      val updateState = updateManager.status.collectAsState()
      ApplicationShortcuts(
        window = composeApplicationWindow,
        navigator = navigator,
        applicationManager = applicationManager,
        settingsManager = settingsManager
      )

      val snackbarHostState = rememberSaveable {
        SnackbarHostState()
      }
      // The snackbar host comes from rememberSaveable, so it can be restored from savedState when
      // a new window is built.
      val scaffoldState = rememberScaffoldState(
        snackbarHostState = snackbarHostState
      )
      snackbarManager.connect(snackbarHostState)
      val isDark = themeManager.isDarkTheme().collectAsState()
      JewelTheme(isDark = isDark.value) {
        MainContent(
          window = composeApplicationWindow,
          scaffoldState = scaffoldState,
          applicationModel = modelState,
          updatesState = updateState,
        )
      }
    }
  }

  /**
   * Registers four shortcuts on the window: back, settings, update check and quit. A fifth, the
   * kitchen sink shortcut, is added only for snapshot builds or when the internal setting allows
   * it.
   */
  private fun ApplicationShortcuts(
    window: ComposeApplicationWindow,
    navigator: Navigator,
    applicationManager: ApplicationManager,
    settingsManager: SettingsManager
  ) {
    window.addShortcut(
      navigateBack
    ) {
      navigateBackAction(navigator, settingsManager, window)
    }

    window.addShortcut(
      navigateToSettings
    ) {
      statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings, selfSettingsFields)
      navigator.navigate(Screen.Settings())
      true
    }

    if (Build.isSNAPSHOT || settingsManager.settings.value.internal.allowKitchenSink) {
      window.addShortcut(
        navigateToKitchenSink
      ) {
        navigateToKitchenSinkAction(navigator)
      }
    }

    window.addShortcut(
      checkForUpdates
    ) {
      // The refresh runs in this instance's scope, and the shortcut reports the key as handled
      // right away.
      launch { checkForUpdatesAction(applicationManager) }
      true
    }

    window.addShortcut(
      quitApp
    ) {
      quitAppAction(window)
    }
  }

  /**
   * Picks the screen that contains the point, or the first screen when none does. Any failure,
   * such as having no screens, gives null bounds with zero insets.
   */
  private fun getDisplaySize(location: Point): Pair<Rectangle?, Insets> {
    return try {
      val graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment()
      val allScreens = graphicsEnvironment.screenDevices.map { it.defaultConfiguration }
      Logger.info("Available screens ${allScreens.joinToString { describeScreen(it) }}")
      val originScreen = (
        allScreens.firstOrNull { it.bounds.contains(location.x, location.y) }
          ?: allScreens.first()
        )
      val size = originScreen.bounds
      val insets = Toolkit.getDefaultToolkit().getScreenInsets(originScreen)
      Logger.info("Display size $size with insets $insets for $location")
      size to insets
    } catch (t: Throwable) {
      Logger.warn("Cannot get display size: ${t.message}")
      null to Insets(0, 0, 0, 0)
    }
  }

  /**
   * The window's navigator, on the tab chosen last time. Each navigation step is logged, and each
   * tab switch is saved, logged and, for Projects, refreshes the projects.
   */
  private fun createNavigator(startScreen: Screen, saveableStateRegistry: SaveableStateRegistry): NavigatorImpl {
    val navigator = NavigatorImpl(startScreen, ToolboxWindowNavigationHandler(this))
    // The last selected main page tab is restored from storage before the first screen is drawn.
    navigator.changeTab(storageManager.storage.value.selectedMainPageTab)
    launch {
      // drop(1) skips the value that is current when collection starts, so the restored tab does
      // not trigger a tab selection; only later switches do.
      snapshotFlow { navigator.mainPageTab }.drop(1).collect { tab ->
        ToolboxWindowTabSelection(this@ToolboxUi, tab)(this)
      }
    }
    return navigator
  }

  /**
   * A navigator kept from an earlier window may show another screen than the one this window was
   * opened for.
   */
  private fun navigateToStartScreen(startScreen: Screen) {
    // Screens are compared by id, so a screen with the same id but different arguments does not
    // cause navigation.
    if (navigator.current.value.id != startScreen.id) {
      navigator.navigate(startScreen)
    }
  }

  /**
   * Coming back to the main page re-applies its open tab.
   */
  internal suspend fun openMainPageTabs() = coroutineScope {
    // Runs the same tab selection used for tab switches, on the tab that is currently open.
    ToolboxWindowTabSelection(this@ToolboxUi, navigator.mainPageTab)(this)
  }

  @Composable
  private fun MainContent(
    window: ComposeApplicationWindow,
    scaffoldState: ScaffoldState,
    applicationModel: State<ModelJson>,
    updatesState: State<UpdateInfo>,
  ) = ToolboxWindowLocalsProvider(window, this, scaffoldState, applicationModel, updatesState)()

  /**
   * Goes one screen back; on the first screen the popup window is hidden instead.
   */
  private fun navigateBackAction(navigator: Navigator, settingsManager: SettingsManager, window: ComposeApplicationWindow): Boolean {
    // Always returns true, so the key is consumed even in window mode on the first screen, where
    // nothing happens.
    if (navigator.previousScreen.value != null) {
      navigator.back(generator = FusEnums.UIGenerator.KEYBOARD)
    } else if (!settingsManager.settings.value.ui.windowMode) {
      window.window?.let { hideWindow(it) }
    }
    return true
  }

  /**
   * Marks the settings-open statistics event as a keyboard-triggered open.
   */
  private val selfSettingsFields: FusFieldDescriptions.UISettings.() -> Unit = {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.KEYBOARD
  }

  private fun navigateToKitchenSinkAction(navigator: Navigator): Boolean {
    navigator.navigate(Screen.KitchenSink, generator = FusEnums.UIGenerator.KEYBOARD)
    return true
  }

  private suspend fun checkForUpdatesAction(applicationManager: ApplicationManager) {
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
  }

  private fun quitAppAction(window: ComposeApplicationWindow): Boolean {
    // The window disappears first, and the exit then runs in a background coroutine.
    window.window?.isVisible = false
    launch { exitGracefully(statisticsManager, "Quit shortcut") }
    return true
  }

  /**
   * Used only to list the available screens in the log.
   */
  private fun describeScreen(screen: GraphicsConfiguration): String =
    "${screen.device.iDstring} ${screen.bounds} scale ${screen.defaultTransform.scaleX}"

  /**
   * A closed window leaves its whole UI behind as garbage, so the memory is reclaimed at once.
   */
  private suspend fun cleanUpHiddenWindow() {
    System.gc()
    Logger.debug("Memory in use after closing the window: ${usedMemoryMb()} MB")
  }

  /**
   * A hidden window stops drawing; the memory its frames used is reclaimed.
   */
  private suspend fun cleanUpAfterHide() {
    // Waits one second after hiding before requesting garbage collection.
    delay(1000)
    System.gc()
    Logger.debug("Memory in use after hiding the window: ${usedMemoryMb()} MB")
  }

  /**
   * Integer division truncates the result. For example, 157,810,688 bytes in use gives 150 MB.
   */
  private fun usedMemoryMb(): Long = Runtime.getRuntime().let { (it.totalMemory() - it.freeMemory()) / (1024 * 1024) }

  /**
   * Posted through invokeLater on Windows, so it runs after the window has been shown.
   */
  private fun setupPlatformWindow(composeWindow: ComposeBaseWindow, uiSettings: UISettings) {
    setupWindowPlatformSpecific(composeWindow, uiSettings.windowMode)
  }

  private fun hideWindowNow() {
    val window = composeWindow?.window
    if (window != null) {
      window.isVisible = false
      uiGlobalState.isWindowShown = false
    }
  }

  /**
   * Makes the window invisible and disposes it, while composeWindow keeps its reference.
   */
  private fun hideAndDisposeNow() {
    val window = composeWindow?.window
    if (window != null) {
      window.isVisible = false
      uiGlobalState.isWindowShown = false
    }
    val w = composeWindow?.window
    if (w != null) {
      w.dispose()
    }
  }

  /**
   * Runs on the Swing thread. An existing window first loses any pending close. It is then shown
   * when forced or hidden, and otherwise hidden, which makes a plain toggle flip the visibility.
   */
  private fun toggleWindowVisibilityNow(forceShow: Boolean, initialScreen: Screen?) {
    val composeWindow = composeWindow
    if (composeWindow != null) {
      val window = composeWindow.window
      Logger.debug("Showing existing window")
      closeWindowJob?.cancel()
      closeWindowJob = null
      if (forceShow || !window.isVisible) {
        // An existing window is moved and resized only when a location has been requested at some
        // point; otherwise it reopens where it was.
        if (lastKnownLocation != Point.zero) {
          val (size, location) = fitWindowIntoScreen(lastKnownLocation)
          window.setLocation(location.x, location.y)
          window.setSize(size.width, size.height)
        }
        window.isVisible = true
        uiGlobalState.isWindowShown = true
        window.toFront()
        setupWindowPlatformSpecific(composeWindow, settingsManager.settings.value.ui.windowMode)
        if (OS.isMac) {
          NativeInteropMacOs.allowActivation()
        }

        onWindowShown.invoke(navigator)
      } else {
        hideWindow(window)
      }
    } else {
      if (OS.isMac) {
        NativeInteropMacOs.allowActivation()
      }
      // With no existing window, one is built on initialScreen, or on the screen mapped from the
      // current modal state.
      create(initialScreen ?: toScreen(uiGlobalState.state.value))
      // Here onWindowShown is called only outside window mode.
      if (!settingsManager.settings.value.ui.windowMode) {
        onWindowShown.invoke(navigator)
      }
    }
  }

}
