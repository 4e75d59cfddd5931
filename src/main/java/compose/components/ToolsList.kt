/*
 * Builds the tool list screen from a ModelJson. ToolsList filters the model's local, manual,
 * automatic and remote entries by the search text and wraps each installed entry in a ToolItem
 * that carries a keyboard launch action. It then hands every group to ToolsListContent inside a
 * scrollable column, which publishes its viewport size and scroll state through composition
 * locals. Keyboard shortcuts drive a selection held as both an index and an
 * ApplicationIdAndChannel key; every change to that pair runs in a coroutine under one Mutex so
 * the two stay in step. The card, menu and progress composables below start launch, update and
 * install work through ApplicationManager.launch and report user choices to the statistics logger.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ToolOpenItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import components.layout.ScrollableColumn
import compose.components.decorations.rememberResettableState
import compose.navigation.dragDown
import compose.navigation.dragUp
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import compose.components.layout.ItemTitle
import compose.components.layout.LargeItem
import jewel.unit
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import compose.jewel.HotkeyEffect
import compose.navigation.updateSelectedTool
import jewel.ImageFromDataUrl
import jewel.Button
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import compose.components.decorations.SecondaryText
import compose.jewel.TooltipArea
import navigation.LocalNavigator
import navigation.Screen
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.i18n.i18n
import compose.components.layout.ItemMenu
import compose.components.layout.ItemSize
import compose.components.layout.SmallItem
import compose.views.tools.available.ToolOverviewTabs
import jewel.DropdownItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.Text
import compose.components.decorations.FastFadeInOut
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ActionProgress
import kotlinx.coroutines.flow.sample
import androidx.compose.material.LocalContentColor
import com.jetbrains.toolbox.demo.LocalSettingsManager
import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Vendor
import com.jetbrains.toolbox.valueMatches
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import org.tinylog.kotlin.Logger
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.demo.LocalOsIntegration
import androidx.compose.runtime.State
import com.jetbrains.toolbox.ProgressState
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.SelfSettings
import androidx.compose.foundation.Image
import androidx.compose.ui.res.painterResource
import name.kropp.kotlinx.gettext.I18n

/**
 * Defaults to IntSize.Zero when no provider is present. ToolsList provides the column's size in
 * pixels divided by density, and AvailableTool reads its height.
 */
val LocalViewportSize: ProvidableCompositionLocal<IntSize> = compositionLocalOf { IntSize.Zero }
/**
 * Has no usable default: reading it outside ToolsList's CompositionLocalProvider throws through
 * error(...).
 */
val LocalViewportScrollState: ProvidableCompositionLocal<ScrollState> = compositionLocalOf<ScrollState> { error("No viewport scroll state") }

/**
 * Does nothing for an entry that is not installed, and in that case onLaunch is never called. For
 * an installed entry, all work runs inside a coroutine started by applicationManager.launch, so
 * the caller returns at once.
 */
internal fun openTool(
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    tool: ApplicationManagerModelLocalEntryModel,
    eventGenerator: FusEnums.UIGenerator,
    eventType: FusEnums.ToolType,
    openItem: ToolOpenItem? = null,
    toolActivator: ((() -> Unit))? = null,
    onLaunch: () -> Unit,
) {
    if (tool.isInstalled) {
        applicationManager.launch {
            // The launch event is logged before activation, so it is recorded even if activation
            // later fails.
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.tools,
            ) { action = FusEnums.UIAction.LAUNCH; generator = eventGenerator; type = eventType }
            // A supplied toolActivator fully replaces activateApplication. Otherwise the
            // application type and channel pick the install, and openItem's feed item, when given,
            // tells it what to open.
            toolActivator?.invoke()
                ?: applicationManager.activateApplication(
                    tool.feedItem.applicationType,
                    tool.channelId,
                    openItem?.feedItem,
                )
            // onLaunch runs a fixed 3000 ms after the activation call returns. This matches the
            // 3000 ms after which the resettable "opening" flags fall back to false.
            delay(3000)
            onLaunch()
        }
    }
}

/**
 * Gathers the installed, manual, automatic and ready-to-install tools, filters them by the
 * search text, keeps selection state and shortcuts, and lays the list out in a scrollable column.
 */
@Composable
fun ToolsList(
    model: ModelJson,
    filter: String = "",
    scrollState: ScrollState = rememberScrollState(),
    onToolLaunching: () -> Unit = {},
    onToolLaunched: () -> Unit = {},
    onToolInstalling: () -> Unit = {}
) {
    // The managers come from composition locals, so ToolsList must be composed under providers for
    // all of them.
    val applicationManager = LocalApplicationManager.current
    val onboardingManager = LocalOnboardingManager.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    // Only the density factor is kept; it converts pixel sizes to the unit stored in the viewport.
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current

    // Collected as state so that finishing the onboarding recomposes the list and stops the
    // first-tool capture below.
    val informationalOnboardingFulfilled = onboardingManager.informationalOnboardingFinished.collectAsState()

    // Holds the installed tool whose onboarding callouts stay visible. It is assigned at most once
    // here, because the capture below only runs while the value is null.
    val firstInstalledTool = remember { mutableStateOf<ApplicationManagerModelLocalEntryModel?>(null) }

    // Written by the onGloballyPositioned callback on the scrollable column and provided to
    // children as LocalViewportSize.
    val viewport = remember { mutableStateOf(IntSize.Zero) }

    // Shortcuts handling

    val selectedToolIndex = remember { mutableStateOf(-1) }
    // The key identifies the selected tool across reorders and filtering; the index is the key's
    // position in the current installedTools and is re-derived from it.
    val selectedToolKey = remember { mutableStateOf<ApplicationIdAndChannel?>(null) }
    // Shared by the size effect, every shortcut handler and moveToolItemTo, so reads and writes of
    // index and key never interleave.
    val mutex = remember { Mutex() }
    val coroutineScope = rememberCoroutineScope()

    // Any non-empty filter counts; moveToolItemTo refuses to reorder while this is true.
    val listIsFiltered = filter.isNotEmpty()

    // Remember the first installed tool while the informational onboarding is not finished
    if (!informationalOnboardingFulfilled.value && firstInstalledTool.value == null) {
        // Takes the first installed entry in model.local order. Writing the state during
        // composition schedules one more recomposition, in which the null check stops a second
        // capture.
        val firstPotentialTool = model.local.firstOrNull(ApplicationManagerModelLocalEntryModel::isInstalled)
        if (firstPotentialTool != null) {
            firstInstalledTool.value = firstPotentialTool
        }
    }

    // Data

    val installedTools: List<ToolItem> = model.local.filter { it.matches(filter) }.map { installedToolInfo ->
        val suppressOnboarding =
            firstInstalledTool.value?.feedItem?.applicationType != installedToolInfo.feedItem.applicationType ||
                    firstInstalledTool.value?.channelId != installedToolInfo.channelId
        // This pair is both the ToolItem key used for selection and the Compose key for this row's
        // remembered state.
        val parentKey = ApplicationIdAndChannel(installedToolInfo.feedItem.applicationType, installedToolInfo.channelId)
        // key() ties the remembered opening flag to the tool identity, so when rows are reordered
        // or filtered the flag stays with its own tool instead of its old position.
        key(parentKey) {
            // Set when a launch starts and dropped back to false on its own after 3000 ms, which
            // drives the "Opening…" text in ToolDescription.
            val openingState = rememberResettableState(false, 3000L)

            // The second argument is the keyboard action that the Enter shortcut calls through
            // onClick. The content lambda receives the row's selection, drag and uninstall
            // callbacks.
            ToolItem(
                parentKey,
                {
                    // Like the mouse click below, Enter does not launch ReSharper entries.
                    if (installedToolInfo.settingsModel.resharper != null) return@ToolItem
                    // Shows "Opening…" immediately, before the launch coroutine has started.
                    openingState.value = true
                    onToolLaunching()
                    openTool(
                        applicationManager,
                        statisticsManager,
                        installedToolInfo,
                        FusEnums.UIGenerator.KEYBOARD,
                        FusEnums.ToolType.INSTALLED
                    ) {
                        onToolLaunched()
                    }
                }
            ) { isSelected, isDraggable, onUninstalling ->
                Column {
                    // The fourth argument is true when any remote entry has the same application
                    // type, which adds "Other versions" to the menu.
                    InstalledTool(
                        installedToolInfo,
                        isDraggable,
                        isSelected,
                        model.remote.any { it.feedItem.applicationType == installedToolInfo.feedItem.applicationType },
                        openingState.value,
                        suppressOnboarding,
                        if (installedToolInfo.settingsModel.resharper != null) null else {{
                            // The mouse path mirrors the keyboard path and differs only in the
                            // MOUSE generator logged by openTool.
                            openingState.value = true
                            onToolLaunching()
                            openTool(
                                applicationManager,
                                statisticsManager,
                                installedToolInfo,
                                FusEnums.UIGenerator.MOUSE,
                                FusEnums.ToolType.INSTALLED
                            ) {
                                onToolLaunched()
                            }
                        }},
                        onUninstalling
                    )
                    // Custom open items are skipped. Each remaining one becomes a ChildTool row
                    // under its parent, and clicking it logs CHILD_INSTALLED.
                    installedToolInfo.openItems.filter { openItem ->
                        !openItem.custom
                    }.forEach { openItem ->
                        ChildTool(
                            openItem,
                            {
                                // A child row has no opening state of its own here; ChildTool
                                // keeps its own flag.
                                onToolLaunching()
                                // A child opens the parent tool with this open item.
                                openTool(
                                    applicationManager,
                                    statisticsManager,
                                    installedToolInfo,
                                    FusEnums.UIGenerator.MOUSE,
                                    FusEnums.ToolType.CHILD_INSTALLED,
                                    openItem
                                ) {
                                    onToolLaunched()
                                }
                            }
                        )
                    }
                }
            }
        }
    }

    // Manual and automatic groups use the same name/version/build match as installed tools and
    // keep model order.
    val manualTools = model.manual.filter { it.matches(filter) }
    val autoTools = model.auto.filter { it.matches(filter) }

    // Application types of all local entries, unfiltered, so a remote tool counts as local even
    // when its local row is filtered out.
    val localToolsTypes = model.local.map { it.feedItem.applicationType }.toSet()
    // Remote entries whose application type is not yet local, before any filtering. This
    // unfiltered list feeds the unseen check and ToolsListContent.
    val readyToInstallTools = model.remote.filter { !localToolsTypes.contains(it.feedItem.applicationType) }
    val remoteTools = readyToInstallTools.run {
        if (filter.isNotEmpty()) {
            // Each entry is paired with its rank; zero-rank entries are dropped and the rest are
            // sorted by rank, highest first. The sort is stable, so equal ranks keep feed order.
            // For example, an entry matching both name and description gets the sum of both boosts
            // and sorts above one that matches only its name.
            this.map { it.rankedByMatch(filter) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        } else {
            // With no filter, remote tools keep feed order and ranking is skipped.
            this
        }
    }

    // Collected as state so that freshness changes written by AvailableTool recompute the unseen
    // flag.
    val storage = storageManager.storage.collectAsState()
    // True when at least one not-yet-local tool has no installed builds, a fresh period and Unseen
    // freshness. A tool with no freshness period counts as false.
    val anyUnseen = readyToInstallTools.any {
        storage.value.getFreshnessPeriodFor(it.feedItem.applicationType, it.feedItem.launched)?.let { freshnessPeriod ->
            it.installedBuilds.isEmpty() && freshnessPeriod.isFresh() && freshnessPeriod.freshness == Freshness.Unseen
        } ?: false
    }

    // Re-created whenever the filter text or the group's size changes. While filtering, the value
    // forces the group open exactly when it has matches; with an empty filter it is null, meaning
    // no forced value.
    val enforcedVisibilityForManualTools = remember(filter, manualTools.size) {
        mutableStateOf<Boolean?>(
            if (filter.isNotEmpty()) manualTools.isNotEmpty()
            else null
        )
    }

    // Same rule for the automatic group: while filtering, forced open exactly when autoTools has
    // matches; otherwise null.
    val enforcedVisibilityForAutoTools = remember(filter, autoTools.size) {
        mutableStateOf<Boolean?>(
            if (filter.isNotEmpty()) autoTools.isNotEmpty()
            else null
        )
    }

    // Same rule for the ranked remote group, so it uses the size after zero-rank entries are
    // dropped.
    val enforcedVisibilityForRemoteTools = remember(filter, remoteTools.size) {
        mutableStateOf<Boolean?>(
            if (filter.isNotEmpty()) remoteTools.isNotEmpty()
            else null
        )
    }

    // Early return

    if (installedTools.isEmpty() && manualTools.isEmpty() && autoTools.isEmpty() && remoteTools.isEmpty()) {
        // Every remember call above still runs on this path, so their slots are kept. The
        // selection effect and shortcut subscription below are simply not composed while nothing
        // matches.
        NoToolsMessage()
        return
    }

    // Effects

    LaunchedEffect(installedTools.size) {
        // Keyed on the count, so it reruns when filtering or installs change how many rows exist.
        // It finds the selected key in the new list; if the key is gone, both index and key reset.
        // Example: the selected tool sits at index 4, and a filter leaves two rows without it, so
        // the index becomes -1 and the key null.
        mutex.withLock {
            val index = installedTools.indexOfFirst { entry -> entry.key == selectedToolKey.value }
            selectedToolIndex.value = index
            if (selectedToolIndex.value == -1) {
                selectedToolKey.value = null
            }
        }
    }

    // Shortcuts handling

    val pageSize = 9

    // Handlers close over this composition's installedTools and pageSize, so every index below
    // refers to the rows currently shown.
    DisposableShortcutSubscription(installedTools) {
        // Moves the selected tool one place down or up in the stored order (not while filtered)
        addShortcut(dragDown, true) {
            // Down moves the tool one place later in the stored order; the selection follows it.
            moveToolItemTo(listIsFiltered, coroutineScope, mutex, selectedToolIndex, applicationManager, selectedToolKey, installedTools, 1)
        }

        addShortcut(dragUp, true) {
            moveToolItemTo(listIsFiltered, coroutineScope, mutex, selectedToolIndex, applicationManager, selectedToolKey, installedTools, -1)
        }

        // Selects the first row; with no rows nothing changes.
        addShortcut(Key.Home, true) {
            coroutineScope.launch {
                mutex.withLock {
                    installedTools.firstOrNull()?.let { tool ->
                        selectedToolIndex.value = 0
                        selectedToolKey.value = tool.key
                    }
                }
            }
        }

        // Selects the last row by its lastIndex and key; with no rows nothing changes.
        addShortcut(Key.MoveEnd, true) {
            coroutineScope.launch {
                mutex.withLock {
                    installedTools.lastOrNull()?.let { tool ->
                        selectedToolIndex.value = installedTools.lastIndex
                        selectedToolKey.value = tool.key
                    }
                }
            }
        }

        // Jumps back by up to pageSize rows, stopping at 0. Example: index 12 goes to 3, index 5
        // goes to 0, and index -1 (nothing selected) also goes to 0.
        addShortcut(Key.PageUp, true) {
            coroutineScope.launch {
                mutex.withLock {
                    val index = (selectedToolIndex.value - pageSize)
                        .coerceAtLeast(0)

                    selectedToolIndex.value = index
                    val selectedTool = installedTools.getOrNull(index)
                    if (selectedTool != null) {
                        selectedToolKey.value = selectedTool.key
                    }
                }
            }
        }

        addShortcut(Key.PageDown, true) {
            coroutineScope.launch {
                mutex.withLock {
                    // Jumps forward by up to pageSize rows, capped at the last row. Example: with
                    // 20 rows, index 3 goes to 12 and index 15 goes to 19.
                    val index = (selectedToolIndex.value + pageSize).coerceAtMost(installedTools.lastIndex)

                    selectedToolIndex.value = index
                    val selectedTool = installedTools.getOrNull(index)
                    if (selectedTool != null) {
                        selectedToolKey.value = selectedTool.key
                    }
                }
            }
        }

        // With a valid selection it steps one row down; on the last row getOrNull finds nothing,
        // so the selection stays. Example: with 5 rows, index 4 gives 5, no row is found, and
        // index 4 is kept. With no selection, the first row is selected.
        addShortcut(Key.DirectionDown, true) {
            coroutineScope.launch {
                mutex.withLock {
                    if (selectedToolIndex.value in installedTools.indices) {
                        val newIndex = (selectedToolIndex.value + 1).coerceAtMost(installedTools.size)
                        val tool = installedTools.getOrNull(newIndex)
                        if (tool != null) {
                            selectedToolIndex.value = newIndex
                            selectedToolKey.value = tool.key
                        }
                    } else {
                        installedTools.firstOrNull()?.let { tool ->
                            selectedToolIndex.value = 0
                            selectedToolKey.value = tool.key
                        }
                    }
                }
            }
        }

        // With a valid selection it steps one row up and stays at 0 on the first row. With no
        // selection, the first row is selected rather than the last.
        addShortcut(Key.DirectionUp, true) {
            coroutineScope.launch {
                mutex.withLock {
                    if (selectedToolIndex.value in installedTools.indices) {
                        val newIndex = (selectedToolIndex.value - 1).coerceAtLeast(0)
                        val tool = installedTools.getOrNull(newIndex)
                        if (tool != null) {
                            selectedToolIndex.value = newIndex
                            selectedToolKey.value = tool.key
                        }
                    } else {
                        installedTools.firstOrNull()?.let { tool ->
                            selectedToolIndex.value = 0
                            selectedToolKey.value = tool.key
                        }
                    }
                }
            }
        }

        // Runs the selected row's keyboard action while holding the mutex; with no valid selection
        // Enter does nothing.
        addShortcut(Key.Enter) {
            coroutineScope.launch {
                mutex.withLock {
                    if (selectedToolIndex.value in installedTools.indices) {
                        installedTools[selectedToolIndex.value].onClick()
                    }
                }
            }
        }
    }

    // Layout

    val uninstallInfoState = remember { mutableStateOf<ToolUninstallInfo?>(null) }
    // The dialog shows whenever uninstallInfoState holds a tool, and both callbacks clear it. They
    // are remembered per state object so the dialog gets the same lambdas on each recomposition.
    UninstallToolDialog(
        uninstallInfoState.value,
        remember(uninstallInfoState) {{ uninstallInfoState.value = null }},
        remember(uninstallInfoState) {{ uninstallInfoState.value = null }},
    )

    // The column's own size, not the window's, becomes the viewport that children such as
    // AvailableTool measure against.
    ScrollableColumn(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned(remember(viewport, density) {
                {
                    // The layout size is in pixels and is divided by the density. At density 2.0,
                    // 800×600 px becomes 400×300; at 1.5 it becomes 533×400.
                    viewport.value = IntSize((it.size.width / density).roundToInt(), (it.size.height / density).roundToInt())
                }
            }),
        scrollState = scrollState,
    ) {
        // Descendants read these through LocalViewportSize and LocalViewportScrollState; outside
        // this provider the scroll-state local throws.
        CompositionLocalProvider(
            LocalViewportSize provides viewport.value,
            LocalViewportScrollState provides scrollState
        ) {
            // The selection index and visibility flags are passed as state objects rather than
            // values, so the content reads the current value when it recomposes.
            ToolsListContent(
                installedTools = installedTools,
                manuallyInstalledTools = manualTools,
                automaticallyInstalledTools = autoTools,
                availableTools = remoteTools,
                enforcedAvailableToolsVisibility = enforcedVisibilityForRemoteTools,
                storage = storage,
                scope = coroutineScope,
                applicationManager = applicationManager,
                i18n = i18n,
                filter = filter,
                model = model,
                statisticsManager = statisticsManager,
                density = density,
                listIsFiltered = listIsFiltered,
                uninstallingToolState = uninstallInfoState,
                selectedIndex = selectedToolIndex,
                enforcedManualToolsVisibility = enforcedVisibilityForManualTools,
                storageManager = storageManager,
                onToolLaunching = onToolLaunching,
                onToolLaunched = onToolLaunched,
                enforcedAutoToolsVisibility = enforcedVisibilityForAutoTools,
                readyToInstallTools = readyToInstallTools,
                anyUnseenFreshTools = anyUnseen,
                onToolInstalling = onToolInstalling
            )
        }
    }
}

@Composable
internal fun ToolsGroupSpacer() {
  // Vertical gap between tool groups, in the jewel unit.
  Spacer(Modifier.height(4.5.unit))
}

/**
 * Generic tool card on top of LargeItem. It adds a test tag equal to the title, an optional New
 * label and a drag grip.
 */
@Composable
public fun Tool(
  title: String,
  modifier: Modifier = Modifier,
  icon: (@Composable (size: Dp) -> Unit)? = null,
  titleDescription: String? = null,
  isNew: Boolean = false,
  isSelected: Boolean = false,
  isDraggable: Boolean = false,
  onClick: (() -> Unit)? = null,
  description: (@Composable ColumnScope.() -> Unit)? = null,
  action: (@Composable RowScope.() -> Unit)? = null,
) {
  // Passed to LargeItem as hoveredState and read back here, so hover changes recompose the card
  // and show or hide the grip.
  val isHovered = remember { mutableStateOf(false) }

  LargeItem(
    title = {
      Row(verticalAlignment = Alignment.CenterVertically) {
        ItemTitle(
          title = title,
          description = titleDescription,
        )
        // The New label sits after the title with a one-unit gap.
        if (isNew) {
          Spacer(Modifier.width(1.unit))
          NewLabel()
        }
      }
    },
    modifier = modifier.testTag(title),
    onClick = onClick,
    selected = isSelected,
    hoveredState = isHovered,
    icon = icon,
    // Drag grip is only shown for draggable tools while hovered or selected
    preAction =
      if (isDraggable && (isHovered.value || isSelected)) {
        {
          // The grip tint follows the theme's onSurface colour, so it adapts to light and dark
          // themes.
          Image(
            painter = painterResource("tree/dragNDropGrip.svg"),
            contentDescription = "Drag and drop",
            modifier = Modifier.width(4.unit).height(5.unit),
            colorFilter = ColorFilter.tint(MaterialTheme.colors.onSurface),
          )
        }
      } else {
        // A null preAction leaves no grip slot at all when the card is not draggable or is idle.
        null
      },
    action = action,
    description = description,
  )
}

/**
 * The image's content description is the translated "{{toolName}} logo" text with the tool name
 * filled in.
 */
@Composable
fun ToolIcon(iconUrl: String, size: Dp, toolName: String) {
    val i18n = LocalI18n.current
    // The size comes from the icon slot of the card that calls this composable.
    ImageFromDataUrl(
        iconUrl,
        i18n.tr("{{toolName}} logo", "toolName" to toolName),
        Modifier.size(size)
    )
}

@Composable
fun Tool(
    title: String,
    iconUrl: String,
    modifier: Modifier = Modifier,
    titleDescription: String? = null,
    isNew: Boolean = false,
    isSelected: Boolean = false,
    isDraggable: Boolean = false,
    onClick: (() -> Unit)? = null,
    description: (@Composable ColumnScope.() -> Unit)? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
) {
    // Converts the icon URL into the icon lambda and forwards everything else in order to the
    // generic overload.
    Tool(
        title,
        modifier,
        { ToolIcon(iconUrl, it, title) },
        titleDescription,
        isNew,
        isSelected,
        isDraggable,
        onClick,
        description,
        action
    )
}

/**
 * Card for a tool installed through the app. The title is the custom name when set, and the
 * actions are an update button plus the tool menu.
 */
@Composable
fun InstalledTool(
    entry: ApplicationManagerModelLocalEntryModel,
    draggable: Boolean,
    selected: Boolean,
    available: Boolean,
    opening: Boolean,
    suppressOnboarding: Boolean,
    onClick: (() -> Unit)?,
    onUninstalling: (ToolUninstallInfo) -> Unit
) {
    val applicationManager = LocalApplicationManager.current
    val progress = entry.progress
    val defaultUpdate = entry.defaultUpdate
    val settings = entry.settings

    // A null or empty custom name falls back to the feed name, the same rule the filter uses.
    Tool(
        settings?.customName.ifNullOrEmpty(entry.feedItem.name),
        entry.feedItem.iconUrl,
        titleDescription = translateVendor(entry.feedItem.vendor),
        isSelected = selected,
        isDraggable = draggable,
        onClick = onClick,
        description = {
            ToolDescription(entry, opening)
        },
        action = {
            if (defaultUpdate != null && progress == null) {
                // The update runs in ApplicationManager's scope, so it keeps going after this card
                // leaves composition.
                val updateApplication: () -> Unit = { applicationManager.launch { updateApplication(applicationManager, entry) } }
                if (selected) {
                    // The hotkey is registered only for the selected card, so pressing it updates
                    // just the highlighted tool.
                    HotkeyEffect(updateSelectedTool, updateApplication)
                }
                // Shown only when an update exists and no action is already running on the entry.
                UpdateButton(
                    defaultUpdate,
                    updateApplication,
                    Modifier.padding(end = 0.5.unit)
                ) {
                    BasicText(defaultUpdate.version)
                }
            }

            InstalledToolMenu(entry, available, suppressOnboarding, onUninstalling)
        }
    )
}

/**
 * Card for a tool found installed outside the app. Clicking it only sets the opening flag and
 * calls the caller's onLaunch; it does not call openTool itself.
 */
@Composable
fun ManuallyInstalledTool(
  entry: ApplicationManagerModelLocalEntryModel,
  onUninstalling: (ToolUninstallInfo) -> Unit,
  onLaunch: () -> Unit,
) {
  val applicationManager = LocalApplicationManager.current
  val i18n = LocalI18n.current
  val progress = entry.progress
  val defaultUpdate = entry.defaultUpdate
  val isInstalled = entry.isInstalled
  val promoteUninstall = entry.promoteUninstall
  // Goes back to false on its own 3000 ms after a launch
  val opening = rememberResettableState(false, 3000L)
  val vendor = translateVendor(entry.feedItem.vendor)

  Tool(entry.feedItem.name, entry.feedItem.iconUrl, titleDescription = vendor, onClick = {
    opening.value = true
    onLaunch()
  }, description = {
    ToolDescription(entry, opening.value)
  }, action = {
    if (progress == null) {
      // While an action runs, both buttons are hidden. Otherwise an available update takes
      // precedence over the uninstall prompt.
      if (defaultUpdate != null) {
        UpdateButton(defaultUpdate, { applicationManager.launch { updateLocalApplication(applicationManager, entry) } }, Modifier.padding(end = 0.5.unit))
      }
      else if (promoteUninstall) {
        // The uninstall button hands the entry to onUninstalling through toolUninstallCallback
        // instead of uninstalling directly.
        Button(i18n.tr("Uninstall…"), toolUninstallCallback(onUninstalling, entry), Modifier.padding(end = 0.5.unit))
      }
    }
    if (isInstalled) {
      // The menu appears only for entries still marked installed.
      ManuallyInstalledToolMenu(entry, onUninstalling)
    }
  })
}

// Draws one available tool's card and marks it as revealed once it scrolls into view.
@Composable
fun AvailableTool(
    entry: ApplicationManagerModelRemoteEntryModel,
    parentToggling: Boolean,
    suppressOnboarding: Boolean,
    onToolInstalling: () -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val applicationManager = LocalApplicationManager.current
    val storageManager = LocalStorageManager.current
    val i18n = LocalI18n.current
    // Height in pixels divided by density, as stored by ToolsList; it is 0 when no provider
    // exists.
    val localViewSize = LocalViewportSize.current.height
    val screenDensity = LocalDensity.current.density
    val storage by storageManager.storage.collectAsState()
    val freshnessPeriod =
        storage.getFreshnessPeriodFor(
            entry.feedItem.applicationType,
            entry.feedItem.launched
        )
    // Fresh only when nothing is installed yet and the freshness period reports fresh; a null
    // period gives false.
    val isFresh =
        entry.installedBuilds.isEmpty() && freshnessPeriod?.isFresh() == true
    Tool(
        title = entry.feedItem.name,
        // Update freshness state
        modifier =
            if (isFresh && !parentToggling && freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) == true
            ) {
                // Runs on every layout pass while the card is fresh, not toggling and upgradeable
                // to Revealed. Positions are divided by density, and itemHeight is the card's
                // vertical centre, which is half its height. Example: viewport height 400 and
                // centre 30 give a band of 270 to 670; a card at y 300 is marked Revealed.
                Modifier.onGloballyPositioned { coordinates ->
                    val itemHeight = coordinates.size.center.y / screenDensity
                    val secretTopPoint = 700 - localViewSize - itemHeight
                    val secretBottomPoint = 700 - itemHeight
                    val pointInWindowY = (coordinates.positionInWindow().y / screenDensity)
                    if (pointInWindowY > secretTopPoint &&
                        pointInWindowY < secretBottomPoint &&
                        isFresh
                    ) {
                        // The storage change recomposes this card; the condition above is then
                        // re-evaluated from the new freshness period.
                        storageManager.setToolFreshness(
                            entry.feedItem.applicationType, entry.feedItem.launched, Freshness.Revealed
                        )
                    }
                }
            } else {
                Modifier
            },
        icon = {
            Box {
                ToolIcon(entry.feedItem.iconUrl, it, entry.feedItem.name)
                // Onboarding callout drawn over the icon unless the caller suppresses it.
                if (!suppressOnboarding) {
                    AvailableToolsCallout()
                }
            }
        },
        titleDescription = translateVendor(entry.feedItem.vendor),
        isNew = isFresh,
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.availableTools) {
                // The FUS event carries the tool's feed item through withTool before the overview
                // screen opens.
                action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; withTool(entry.feedItem)
            }
            navigator.navigate(Screen.AvailableTool(entry.feedItem.applicationType, entry.feedItem.name))
        },
        description = {
            SecondaryText(i18n.tr(entry.feedItem.description))
        },
        action = {
            TooltipArea(
                i18n
                    .tr(
                        "Install the latest stable version {{version}} ({{build}})",
                        "version" to entry.feedItem.version,
                        "build" to entry.feedItem.build
                    )
            ) {
                // The tooltip text names the exact version and build that the Install button
                // inside installs.
                InstallTooltipContent(i18n, entry, statisticsManager, applicationManager, onToolInstalling)
            }
            Spacer(Modifier.width(0.5.unit))
            AvailableToolMenu(entry)
        }
    )
}

// The install button of an available tool: installs its latest build, as the tooltip says.
@Composable
private fun InstallTooltipContent(
    i18n: I18n,
    entry: ApplicationManagerModelRemoteEntryModel,
    statisticsManager: StatisticsManager,
    applicationManager: ApplicationManager,
    onToolInstalling: () -> Unit,
) {
    // Clicking logs the install, starts installing the feed's build in ApplicationManager's scope,
    // and calls onToolInstalling at once without waiting for the install.
    Button(i18n.tr("Install"), {
        statisticsManager.installClicked(entry.feedItem)
        applicationManager.launch { applicationManager.installToolBuild(entry.feedItem.applicationType, entry.feedItem.build) }
        onToolInstalling()
    })
}

/**
 * Both entries open the same AvailableTool screen and differ only in the tab selected first.
 */
@Composable
fun AvailableToolMenu(
    entry: ApplicationManagerModelRemoteEntryModel
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // The item values "about" and "available-versions" are the keys matched in onItemClick; any
    // other value does nothing.
    val toolFeed = entry.feedItem
    val toolName = toolFeed.name
    ItemMenu(
        tooltip = i18n.tr("Tool actions"),
        items = listOf(
            DropdownItem(
                i18n.tr("About {{toolName}}", "toolName" to toolName),
                "about"
            ),
            DropdownItem(
                i18n.tr("Available versions"),
                "available-versions"
            )
        ),
        onItemClick = { value ->
            when (value) {
                "available-versions" -> navigator.navigate(
                    Screen.AvailableTool(
                        applicationId = toolFeed.applicationType,
                        name = toolName,
                        initialSelectedTab = ToolOverviewTabs.Versions
                    )
                )

                "about" -> {
                    // "About" opens the Overview tab.
                    navigator.navigate(
                        Screen.AvailableTool(
                            applicationId = toolFeed.applicationType,
                            name = toolName,
                            initialSelectedTab = ToolOverviewTabs.Overview
                        )
                    )
                }
            }
        },
        modifier = Modifier.testTag("availableToolMenu")
    )
}

/**
 * Row for one of an installed tool's open items. Its "opening…" text uses the imported top-level
 * i18n, not LocalI18n.
 */
@Composable
fun ChildTool(
    openItem: ToolOpenItem,
    onLaunch: () -> Unit
) {
    val title = openItem.feedItem.name

    // Set on launch; resets to false on its own after the delay.
    var opening by rememberResettableState(initial = false, delayMillis = 3_000L)

    // The title's description line appears only while the opening flag is set.
    SmallItem(
        title = {
            ItemTitle(
                title = title,
                description = if (opening) i18n.tr("opening…") else null
            )
        },
        onClick = {
            opening = true
            onLaunch()
        },
        icon = { size ->
            Box(
                modifier = Modifier.width(ItemSize.L.iconSize),
                contentAlignment = Alignment.CenterEnd
            ) {
                // The box is as wide as a large item's icon with its content aligned to the end,
                // so the smaller icon sits right-aligned under the parent's icon column.
                ImageFromDataUrl(
                    dataUrl = openItem.feedItem.iconUrl,
                    contentDescription = title + " icon",
                    modifier = Modifier.size(size)
                )
            }
        }
    )
}

// Header row: the given content, followed by an item count indicator and a
// tooltip for newly launched tools, each faded in and out.
@Composable
internal fun ColumnHeader(
  count: Int,
  displayIndicators: Boolean,
  modifier: Modifier = Modifier,
  new: Boolean = false,
  content: @Composable () -> Unit,
) {
  // The caller's content comes first, then the count and the New badge, each inside its own
  // FastFadeInOut.
  val i18n = LocalI18n.current
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
    content()

    // The count is shown whenever displayIndicators is true, even when it is 0.
    FastFadeInOut(visible = displayIndicators) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(.75.unit))
        Text(count.toString())
      }
    }

    // The New badge needs both displayIndicators and new, so it fades out together with the count.
    FastFadeInOut(
      visible = displayIndicators && new,
    ) {
      Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Spacer(modifier = Modifier.width(1.unit))
        TooltipArea(i18n.tr("New tools launched")) {
          Badge(background = false) { Text("New") }
        }
      }
    }
  }
}

// Draws a linear progress bar with an animated fraction, the task title and an optional cancel link.
@Composable
private fun ProgressBar(actionProgress: ActionProgress) {
  val i18n = LocalI18n.current
  // sample(100) passes at most one progress value per 100 ms; the flow's current value is the
  // initial state.
  val progress by actionProgress.value.sample(100).collectAsState(actionProgress.value.value)
  // Created once from the first progress. Each new sample restarts the effect, which cancels the
  // running animation and animates from the current point to the new value.
  val animatedProgress = remember { Animatable(progress) }
  LaunchedEffect(progress) {
    animatedProgress.animateTo(progress, ProgressIndicatorDefaults.ProgressAnimationSpec)
  }
  // Title and cancel availability come from a separate state flow, so they update independently of
  // the fraction.
  val state by actionProgress.state.collectAsState()
  Column {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
      Text(state.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.body2)
      if (state.isCancelable) {
        LinkButton(i18n.tr("Cancel"), { actionProgress.cancel() })
      }
    }
    // Corner radius is half the stroke width, which rounds the bar's ends fully.
    val modifier = Modifier.padding(top = 0.5.unit).fillMaxWidth()
      .clip(RoundedCornerShape(ProgressIndicatorDefaults.StrokeWidth / 2))

    // Indeterminate indicator until some progress has been reported
    if (progress <= 1e-4f) {
      LinearProgressIndicator(modifier = modifier)
    } else {
      LinearProgressIndicator(animatedProgress.value, modifier)
    }
  }
}

// Dropdown of actions for an installed tool: builds the entries from the tool's
// state, runs the selected action and reports the selection to the usage statistics.
@Composable
private fun InstalledToolMenu(
    entry: ApplicationManagerModelLocalEntryModel,
    available: Boolean,
    suppressOnboarding: Boolean,
    onUninstalling: (ToolUninstallInfo) -> Unit,
) {
    // The items are rebuilt on every recomposition, and the order in which they are added is the
    // order shown in the menu.
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current
    val settings by settingsManager.settings.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Versions include the build number only when internal settings are enabled and
    // showInstalledBuild is on.
    val useKnownBuild = settings.internal.enabled && settings.internal.showInstalledBuild
    // Every version-changing action and uninstall is disabled while an action is running on the
    // entry.
    val noOperationInProgress = entry.progress == null
    val popupItems = mutableListOf<DropdownItem<String>>()
    if (entry.settingsModel.resharper != null) popupItems.add(DropdownItem(i18n.tr("Setup wizard…"), "configure-resharper"))
    // The third argument keeps Settings disabled for entries that are not installed.
    popupItems.add(DropdownItem(i18n.tr("Settings"), "settings", entry.isInstalled))
    if (entry.feedItem.whatsNew != null) popupItems.add(DropdownItem(i18n.tr("What's new"), "whats-new"))
    if (available) {
        popupItems.add(DropdownItem(i18n.tr("Other versions"), "other-versions"))
    }
    // The delimiter separates the navigation entries from the version-changing actions.
    popupItems.add(DropdownItem.Delimiter)
    // Update and Skip show the same version text, built by the same getToolVersion rule.
    entry.defaultUpdate?.let { update ->
        popupItems.add(DropdownItem(i18n.tr("Update to {{version}}", "version" to getToolVersion(update, useKnownBuild)), "update-to", noOperationInProgress))
        popupItems.add(DropdownItem(i18n.tr("Skip {{version}}", "version" to getToolVersion(update, useKnownBuild)), "skip", noOperationInProgress))
    }
    entry.installRollback?.let { rollbackVersion ->
        popupItems.add(DropdownItem(i18n.tr("Roll back to {{version}}", "version" to getToolVersion(rollbackVersion, useKnownBuild)), "rollback", noOperationInProgress))
    }
    entry.downgrade?.let { downgradeItem ->
        popupItems.add(DropdownItem(i18n.tr("Downgrade to {{version}}", "version" to getToolVersion(downgradeItem, useKnownBuild)), "downgrade", noOperationInProgress))
    }
    entry.skippedUpdate?.let { skippedItem ->
        popupItems.add(DropdownItem(i18n.tr("Install skipped {{version}}", "version" to getToolVersion(skippedItem, useKnownBuild)), "install-skipped", noOperationInProgress))
    }
    // Uninstall takes its label from a shared composable instead of a translated string.
    popupItems.add(
        DropdownItem(
            "uninstall",
            noOperationInProgress,
            content = ComposableSingletonsToolsList.uninstallMenuItemContent
        )
    )
    // ItemMenu returns Unit, so the return only ends the composable.
    return ItemMenu(
        tooltip = i18n.tr("Tool actions"),
        items = popupItems,
        onItemClick = { key ->
            val fusKey = when (key) {
                "uninstall" -> {
                    // Nothing is uninstalled here; the info goes to the caller, which in ToolsList
                    // opens the confirmation dialog.
                    onUninstalling(
                        ToolUninstallInfo(
                            name = entry.feedItem.name,
                            applicationType = entry.feedItem.applicationType,
                            channelId = entry.channelId
                        )
                    )
                    FusEnums.UISelectedItem.UNINSTALL
                }
                "rollback" -> {
                    // Rollback, downgrade, skipped install, update and skip all run in
                    // ApplicationManager's scope.
                    applicationManager.launch { rollbackApplication(applicationManager, entry) }
                    FusEnums.UISelectedItem.ROLLBACK
                }
                "downgrade" -> {
                    applicationManager.launch { downgradeApplication(applicationManager, entry) }
                    FusEnums.UISelectedItem.DOWNGRADE
                }
                "install-skipped" -> {
                    applicationManager.launch { installSkippedVersion(applicationManager, entry) }
                    FusEnums.UISelectedItem.INSTALL_SKIPPED
                }
                "update-to" -> {
                    applicationManager.launch { updateApplication(applicationManager, entry) }
                    FusEnums.UISelectedItem.UPDATE
                }
                "skip" -> {
                    applicationManager.launch { skipDefaultUpdate(applicationManager, entry) }
                    FusEnums.UISelectedItem.SKIP_UPDATE
                }
                "settings" -> {
                    // Settings logs its own event in addition to the popup selection logged after
                    // the when.
                    statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                        action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; tool = entry.feedItem.applicationType
                    }
                    // installedViaLink defaults to false when the entry has no settings.
                    navigator.navigate(
                        Screen.InstalledToolSettings(
                            idAndChannel = ApplicationIdAndChannel(entry.feedItem.applicationType, entry.channelId),
                            installedViaLink = entry.settings?.installedViaLink ?: false
                        )
                    )
                    FusEnums.UISelectedItem.SETTINGS
                }
                "other-versions" -> {
                    navigator.navigate(Screen.ToolVersions(entry.feedItem.applicationType, entry.feedItem.name))
                    FusEnums.UISelectedItem.OTHER_VERSIONS
                }
                "whats-new" -> {
                    // The what's-new screen gets the installed feed item together with its channel
                    // and detection flag.
                    val toolRelease = entry.feedItem
                    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                        action = FusEnums.UIAction.OPEN; generator = FusEnums.UIGenerator.MOUSE; source = FusEnums.UISource.TOOL_TAB; withTool(toolRelease)
                    }
                    navigator.navigate(
                        Screen.WhatsNewInInstalledTool(
                            toolRelease,
                            applicationIdAndChannel = ApplicationIdAndChannel(toolRelease.applicationType, entry.channelId),
                            isDetected = entry.isDetected,
                            installedViaLink = entry.settings?.installedViaLink ?: false
                        )
                    )
                    FusEnums.UISelectedItem.WHATS_NEW
                }
                "configure-resharper" -> {
                    applicationManager.launch { configureResharper(applicationManager, entry) }
                    FusEnums.UISelectedItem.CONFIGURE_RESHARPER
                }
                else -> null
            }
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
                // Logged once per click with the item chosen above, null included.
                generator = FusEnums.UIGenerator.MOUSE; action = FusEnums.UIAction.ACTION; selectedItem = fusKey
            }
        },
        modifier = Modifier.testTag("installedToolMenu"),
        onOpen = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { generator = FusEnums.UIGenerator.MOUSE; action = FusEnums.UIAction.OPEN } },
        onClose = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) { generator = FusEnums.UIGenerator.MOUSE; action = FusEnums.UIAction.CLOSE } },
        anchorContent = { tooltip ->
            MoreIcon(tooltip)
            if (!suppressOnboarding) {
                // The callout is anchored to the menu icon and shown only when onboarding is not
                // suppressed.
                FirstIDEInstalledCallout()
            }
        },
    )
}

// Draws a tool's description: its progress bar while an action runs, otherwise its version line
// with a build/release date tooltip, followed by the what's-new link when there is one.
@Composable
private fun ToolDescription(entry: ApplicationManagerModelLocalEntryModel, opening: Boolean) {
  val i18n = LocalI18n.current
  val settingsManager = LocalSettingsManager.current
  val settings by settingsManager.settings.collectAsState()

  val progress = entry.progress
  // Detected installs follow showManuallyInstalledBuild and others follow showInstalledBuild; both
  // require internal settings to be enabled.
  val showBuildNumber = settings.internal.enabled && (if (entry.isDetected) settings.internal.showManuallyInstalledBuild else settings.internal.showInstalledBuild)

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.Top
    ) {
      // A progress marked HIDDEN falls back to the version line, as if no action were running.
      if (progress != null && progress.state.value.type != ActionProgress.ProgressType.HIDDEN) {
        ProgressBar(progress)
      } else {
        // Recomputed only when the release string or locale changes. The date is added only when
        // both released and expires are non-empty; the leading newline puts it on its own tooltip
        // line under the build.
        val releaseDate = remember(entry.feedItem.released, i18n.locale) {
          val released = entry.feedItem.released
          if (released.isNotEmpty() && entry.feedItem.expires.isNotEmpty()) "\n" + formatReleasedDate(released, i18n.locale)
          else ""
        }
        TooltipArea(i18n.tr("Build {{version}}", "version" to entry.feedItem.build + releaseDate)) {
          // While opening, the line shows "Opening…". Otherwise it shows the version (plus build
          // when enabled), and when shouldDisambiguate is set it adds the translated quality name
          // from the entry's filter; without a quality nothing is added.
          val name = if (opening) i18n.tr("Opening…") else
            getToolVersion(entry.feedItem, showBuildNumber) + if (entry.shouldDisambiguate) (entry.settings?.filter?.quality?.name?.let {
              " " + i18n.tr("will update to {{name}} when released", "name" to i18n.tr(it))
            } ?: "") else ""
          SecondaryText(name)
        }
      }
    }

    // The link depends on the pending update's what's-new, not the installed build's.
    if (entry.defaultUpdate?.whatsNew != null) {
      Spacer(Modifier.height(0.75.unit))
      WhatsNewInToolLink(entry, FusEnums.UISource.TOOL_TAB)
    }
  }
}

/**
 * Day, abbreviated month and four-digit year; the longer pattern adds hour without a leading zero
 * and minutes.
 */
private const val RELEASED_VALUE_DATE_FORMAT = "dd MMM yyyy"
private const val RELEASED_VALUE_DATE_FORMAT_WITH_TIME = "$RELEASED_VALUE_DATE_FORMAT H:mm"

/**
 * Both null and "" fall back. Example: a custom name of "" yields the feed name.
 */
fun String?.ifNullOrEmpty(default: String) = if (this.isNullOrEmpty()) default else this

/**
 * An installed entry matches when its displayed name, version or build matches the filter.
 */
private fun ApplicationManagerModelLocalEntryModel.matches(filter: String): Boolean {
  return settings?.customName.ifNullOrEmpty(feedItem.name) valueMatches filter
      || feedItem.version valueMatches filter
      || feedItem.build valueMatches filter
}

/**
 * Returns the given tool entry model and its match rank to [filter].
 */
private fun ApplicationManagerModelRemoteEntryModel.rankedByMatch(
  filter: String
): Pair<ApplicationManagerModelRemoteEntryModel, Int> {

  // Returns the default rank as a power of two. ToolsList only calls this with a non-empty filter.
  if (filter.isEmpty()) {
    return this to 2.0.pow(AvailableToolMatchRanks.Default.rank).toInt()
  }

  // Each match adds 2 raised to its rank, and the float sum is truncated to Int at the end.
  var rank = 0f

  // The single letters R and C boost particular application types, whatever their names or
  // descriptions contain.
  if (filter.equals(other = "R", ignoreCase = true) && feedItem.applicationType == "DataSpell" ||
    (filter.equals(other = "C", ignoreCase = true) && (feedItem.applicationType == "CLion" || feedItem.applicationType == "AppCode"))
  ) {
    rank += 2.0.pow(AvailableToolMatchRanks.OneLetterLanguage.rank).toFloat()
  }

  if (feedItem.name valueMatches filter) {
    rank += 2.0.pow(AvailableToolMatchRanks.Name.rank).toFloat()
  }

  // The description is translated first, so it is matched in the user's language.
  if (i18n.tr(feedItem.description) valueMatches filter) {
    rank += 2.0.pow(AvailableToolMatchRanks.Description.rank).toFloat()
  }

  // A null supportedLanguages gives no boost.
  if (feedItem.supportedLanguages?.let { it valueMatches filter } == true) {
    rank += 2.0.pow(AvailableToolMatchRanks.Language.rank).toFloat()
  }

  // A rank of 0 means no match, and the caller drops it.
  return this to rank.toInt()
}

private fun formatReleasedDate(date: String, locale: Locale): String {
  return runCatching {
    // The instant is shifted by the offset in effect now, not the offset at the release time.
    val localDateTime = LocalDateTime.ofInstant(Instant.parse(date), OffsetDateTime.now().offset)

    // A time of exactly midnight in that offset is taken as date-only and printed without hours.
    if (localDateTime[ChronoField.HOUR_OF_DAY] == 0 && localDateTime[ChronoField.MINUTE_OF_HOUR] == 0) {
      DateTimeFormatter.ofPattern(RELEASED_VALUE_DATE_FORMAT)
    } else {
      DateTimeFormatter.ofPattern(RELEASED_VALUE_DATE_FORMAT_WITH_TIME)
    }.withLocale(locale).localizedBy(locale).format(localDateTime)
  }.getOrElse {
    // Any parse or format failure is logged and yields an empty string, so only the preceding
    // newline remains in the tooltip.
    Logger.error(it)
    ""
  }
}

/**
 * Overloads for the two feed item types share one rule: include the build only when asked.
 */
private fun getToolVersion(
  feedItem: RemoteFeedItem,
  withBuild: Boolean
) = getToolVersion(feedItem.version, if (withBuild) feedItem.build else null)

private fun getToolVersion(
  feedItem: ApplicationManagerModelRemoteFeedItem,
  withBuild: Boolean,
) = getToolVersion(feedItem.version, if (withBuild) feedItem.build else null)

/**
 * Example: version "1.2" with build "123.45" gives "1.2 (123.45)"; a null build gives "1.2".
 */
private fun getToolVersion(version: String, build: String?) = if (build == null) version else "$version ($build)"

/**
 * A null vendor gives null, so the card shows no title description.
 */
private fun translateVendor(vendor: Vendor?) = vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it.name) }

// Moves the selected index by [delta] (kept within -1 until the last item) and updates the selected key to match.
internal fun moveSelectionTo(
  scope: CoroutineScope,
  selectionMutex: Mutex,
  selectedIndex: MutableState<Int>,
  selectedKey: MutableState<ApplicationIdAndChannel?>,
  items: List<ToolItem>,
  delta: Int
) {
  scope.launch {
    selectionMutex.withLock {
      // Example: with 3 rows, index 2 and delta +1 stays at 2, while index 0 and delta -1 goes to
      // -1, which clears the key.
      selectedIndex.value = (selectedIndex.value + delta).coerceIn(-1, items.size - 1)
      selectedKey.value = if (selectedIndex.value > -1) items[selectedIndex.value].key else null
    }
  }
}

// Menu for a tool installed outside the Toolbox App, with its description and actions.
@Composable
fun ManuallyInstalledToolMenu(entry: ApplicationManagerModelLocalEntryModel, onUninstalling: (ToolUninstallInfo) -> Unit) {
    // Builds a read-only header, then the available actions, then either an uninstall entry or a
    // disabled permission notice.
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegration = LocalOsIntegration.current

    val version = entry.defaultUpdate
    val toolName = entry.feedItem.name
    val promoteTU = entry.promoteUninstall
    val progress = entry.progress
    val uninstallable = entry.canBeUninstalled
    val items = mutableListOf<DropdownItem<String>>()

    // The message grows with one sentence for a pending update and one for a newer managed
    // install; it uses the imported top-level i18n.
    var message = i18n.tr("{{tool}} is installed manually.", "tool" to toolName)
    if (version != null) {
        message += " " + i18n.tr("Update will install it via {{appName}}.", "appName" to "Toolbox App")
    }
    if (promoteTU) {
        message += " " + i18n.tr("There is a newer version installed via {{appName}}.", "appName" to "Toolbox App")
    }
    // The header has an empty key and is read-only, so selecting it falls to the null branch
    // below.
    items += DropdownItem("", readOnly = true) {
        Column {
            Text(
                i18n.tr("Detected IDE"),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.subtitle1
            )
            Spacer(Modifier.height(0.5.unit))
            Text(message)
        }
    }
    items += DropdownItem.Delimiter

    // Update is offered only when there is an update and no newer managed install is being
    // promoted, and it is disabled while an action runs.
    if (!promoteTU && version != null) {
        items += DropdownItem(
            i18n.tr("Update"),
            "update",
            enabled = progress == null
        )
    }
    items += DropdownItem(
        i18n.tr(
            "Show in {{fileManager}}",
            "fileManager" to osIntegration.getFileManagerName()
        ),
        "locate"
    )
    // Uninstall is listed only when the tool can be uninstalled and no managed install is being
    // promoted. When it cannot be uninstalled, a disabled notice with an empty key is listed
    // instead.
    if (uninstallable) {
        if (!promoteTU) {
            items += DropdownItem(
                "uninstall",
                enabled = progress == null
            ) { Text(i18n.tr("Uninstall")) }
        }
    } else {
        items += DropdownItem.Delimiter
        items += DropdownItem(
            i18n.tr(
                "{{appName}} doesn't have permission to uninstall {{tool}}.",
                "appName" to "Toolbox App",
                "tool" to toolName
            ),
            "",
            enabled = false
        )
    }

    // Keys map to statistics items. The empty-key header and notice map to null, which is still
    // logged.
    ItemMenu(
        tooltip = i18n.tr("Tool actions"),
        onItemClick = { key ->
            val selectedItem = when (key) {
                "locate" -> {
                    // Opens the install location through the OS integration, in
                    // ApplicationManager's scope.
                    applicationManager.launch { openInstalledPath(osIntegration, entry) }
                    FusEnums.UISelectedItem.SHOW
                }
                "update" -> {
                    applicationManager.launch { updateLocalApplication(applicationManager, entry) }
                    FusEnums.UISelectedItem.UPDATE
                }
                "uninstall" -> {
                    // As in the installed menu, the info goes to the caller instead of
                    // uninstalling.
                    onUninstalling(
                        ToolUninstallInfo(
                            entry.feedItem.name,
                            entry.feedItem.applicationType,
                            entry.channelId
                        )
                    )
                    FusEnums.UISelectedItem.UNINSTALL
                }
                else -> null
            }
            statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, manuallyInstalledPopupSelected(selectedItem))
        },
        items = items.toList(),
        modifier = Modifier.testTag("manuallyInstalledToolMenu"),
        onOpen = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, ManuallyInstalledToolMenuOpenFields()) },
        onClose = { statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup, manuallyInstalledPopupClose) },
    )
}

// Centred notice shown when there are no tools to list.
@Composable
private fun NoToolsMessage() {
    // The bottom padding equals DefaultTabHeight, which raises the centred text above the tab
    // area.
    val i18n = LocalI18n.current
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = DefaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(i18n.tr("No tools found"), style = MaterialTheme.typography.subtitle1)
    }
}

// Swaps the selected tool with the one `delta` positions away, stores the new order and keeps the selection on the moved tool.
// Does nothing while the list is filtered.
private fun moveToolItemTo(
  listIsFiltered: Boolean,
  scope: CoroutineScope,
  selectionMutex: Mutex,
  selectedIndex: MutableState<Int>,
  applicationManager: ApplicationManager,
  selectedKey: MutableState<ApplicationIdAndChannel?>,
  items: List<ToolItem>,
  delta: Int,
) {
  // Checked before launching, so a filtered list starts no coroutine at all.
  if (listIsFiltered) {
    return
  }
  scope.launch {
    selectionMutex.withLock {
      // With no valid selection there is nothing to move.
      if (selectedIndex.value !in 0 until items.size) {
        return@launch
      }
      // Example: with 5 rows, index 0 and delta -1 clamps to 0, which equals the current index, so
      // nothing happens.
      val newIndex = (selectedIndex.value + delta).coerceIn(0, items.size - 1)
      if (newIndex == selectedIndex.value) {
        return@launch
      }
      val toolKeys = items.map { it.key }.toMutableList()
      // set returns the old value at newIndex, which is written to the old slot, so the two keys
      // swap. Example: [A, B, C] with index 1 and delta +1 becomes [A, C, B].
      toolKeys[selectedIndex.value] = toolKeys.set(newIndex, toolKeys[selectedIndex.value])
      // Started as a separate coroutine so the stored reorder does not hold the selection mutex.
      // The list shown here changes only when the model changes.
      scope.launch {
        applicationManager.reorderTools(toolKeys, "local")
      }
      // The selection follows the moved tool to its new position.
      selectedKey.value = toolKeys[newIndex]
      selectedIndex.value = newIndex
    }
  }
}

private fun getUninstallingTool(uninstallingToolState: MutableState<ToolUninstallInfo>): ToolUninstallInfo =
  uninstallingToolState.value

private fun setUninstallingTool(uninstallingToolState: MutableState<ToolUninstallInfo>, value: ToolUninstallInfo) {
  uninstallingToolState.value = value
}

private fun getManuallyInstalledToolOpening(openingState: MutableState<Boolean>): Boolean =
  openingState.value

private fun setManuallyInstalledToolOpening(openingState: MutableState<Boolean>, value: Boolean) {
  openingState.value = value
}

private fun getAvailableToolStorage(storage: State<Storage>): Storage =
  storage.value

private fun getChildToolOpening(openingState: MutableState<Boolean>): Boolean =
  openingState.value

private fun setChildToolOpening(openingState: MutableState<Boolean>, value: Boolean) {
  openingState.value = value
}

private fun getProgress(progress: State<Float>): Float =
  progress.value

private fun getProgressState(state: State<ProgressState>): ProgressState =
  state.value

private fun getInstalledToolMenuSettings(settings: State<SelfSettings>): SelfSettings =
  settings.value

private fun getToolDescriptionSettings(settings: State<SelfSettings>): SelfSettings =
  settings.value
