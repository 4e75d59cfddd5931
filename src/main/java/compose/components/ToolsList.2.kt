package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.Freshness
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOnboardingManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalStorageManager
import com.jetbrains.toolbox.fus.FusEnums
import components.layout.ScrollableColumn
import compose.components.decorations.rememberResettableState
import compose.navigation.dragDown
import compose.navigation.dragUp
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DisposableShortcutSubscription

/**
 * This is provided only inside the scrollable column. Outside it, the value is IntSize.Zero.
 */
private val LocalViewportSize = compositionLocalOf { IntSize.Zero }
/**
 * Reading this outside the provider below throws, so content that needs it must stay inside the
 * column.
 */
private val LocalViewportScrollState = compositionLocalOf<ScrollState> { error("Scroll state not provided") }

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
    val applicationManager = LocalApplicationManager.current
    val onboardingManager = LocalOnboardingManager.current
    val statisticsManager = LocalStatisticsManager.current
    val storageManager = LocalStorageManager.current
    val density = LocalDensity.current.density
    val i18n = LocalI18n.current

    val informationalOnboardingFulfilled = onboardingManager.informationalOnboardingFinished.collectAsState()

    val firstInstalledTool = remember { mutableStateOf<ApplicationManagerModelLocalEntryModel?>(null) }

    val viewport = remember { mutableStateOf(IntSize.Zero) }

    // Shortcuts handling

    val selectedToolIndex = remember { mutableStateOf(-1) }
    val selectedToolKey = remember { mutableStateOf<ApplicationIdAndChannel?>(null) }
    // Every shortcut reads and writes the index and key inside this lock. Serialising the launched
    // coroutines keeps two quick key presses from both starting from the same old index.
    val mutex = remember { Mutex() }
    val coroutineScope = rememberCoroutineScope()

    val listIsFiltered = filter.isNotEmpty()

    // Remember the first installed tool while the informational onboarding is not finished
    if (!informationalOnboardingFulfilled.value && firstInstalledTool.value == null) {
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
        val parentKey = ApplicationIdAndChannel(installedToolInfo.feedItem.applicationType, installedToolInfo.channelId)
        // State inside is keyed by application and channel, so each tool keeps its own opening
        // flag when the list is filtered or reordered.
        key(parentKey) {
            // This flag is set when the tool is opened and passed to InstalledTool as its opening
            // state.
            val openingState = rememberResettableState(false, 3000L)

            ToolItem(
                parentKey,
                {
                    // The flag is set before launching, so the row shows the opening state at
                    // once.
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
                    InstalledTool(
                        installedToolInfo,
                        isDraggable,
                        isSelected,
                        model.remote.any { it.feedItem.applicationType == installedToolInfo.feedItem.applicationType },
                        openingState.value,
                        suppressOnboarding,
                        if (installedToolInfo.settingsModel.resharper != null) null else {{
                            openingState.value = true
                            onToolLaunching()
                            openTool(
                                applicationManager,
                                statisticsManager,
                                installedToolInfo,
                                FusEnums.UIGenerator.UI,
                                FusEnums.ToolType.INSTALLED
                            ) {
                                onToolLaunched()
                            }
                        }},
                        onUninstalling
                    )
                    // Private open items are never listed as children.
                    installedToolInfo.openItems.filter { openItem ->
                        !openItem.isPrivate
                    }.forEach { openItem ->
                        ChildTool(
                            openItem,
                            {
                                onToolLaunching()
                                // A child opens the parent tool with the open item's name. The
                                // null argument fills the slot before the name.
                                openTool(
                                    applicationManager,
                                    statisticsManager,
                                    installedToolInfo,
                                    FusEnums.UIGenerator.UI,
                                    FusEnums.ToolType.INSTALLED,
                                    null,
                                    openItem.name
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

    val manualTools = model.manual.filter { it.matches(filter) }
    val autoTools = model.auto.filter { it.matches(filter) }

    val localToolsTypes = model.local.map { it.feedItem.applicationType }.toSet()
    // Tools whose application type already has a local entry are left out. The unseen check below
    // uses this unfiltered list, so the search text does not change it.
    val readyToInstallTools = model.remote.filter { !localToolsTypes.contains(it.feedItem.applicationType) }
    val remoteTools = readyToInstallTools.run {
        if (filter.isNotEmpty()) {
            // Entries scoring 0 are dropped and the rest are ordered best first.
            // sortedByDescending is stable, so equal scores keep their feed order.
            this.map { it.rankedByMatch(filter) }.filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
        } else {
            this
        }
    }

    val storage = storageManager.storage.collectAsState()
    val anyUnseen = readyToInstallTools.any {
        storage.value.getFreshnessPeriodFor(it.feedItem.applicationType, it.feedItem.launched)?.let { freshnessPeriod ->
            it.installedBuilds.isEmpty() && freshnessPeriod.isFresh() && freshnessPeriod.freshness == Freshness.Unseen
        } ?: false
    }

    // These are re-created whenever the filter or the match count changes. With a filter, a
    // section is forced open only if it has matches. Without a filter, null leaves visibility to
    // the section itself.
    val enforcedVisibilityForManualTools = remember(filter, manualTools.size) {
        mutableStateOf<Boolean?>(
            if (filter.isNotEmpty()) manualTools.isNotEmpty()
            else null
        )
    }

    val enforcedVisibilityForAutoTools = remember(filter, autoTools.size) {
        mutableStateOf<Boolean?>(
            if (filter.isNotEmpty()) autoTools.isNotEmpty()
            else null
        )
    }

    val enforcedVisibilityForRemoteTools = remember(filter, remoteTools.size) {
        mutableStateOf<Boolean?>(
            if (filter.isNotEmpty()) remoteTools.isNotEmpty()
            else null
        )
    }

    // Early return

    if (installedTools.isEmpty() && manualTools.isEmpty() && autoTools.isEmpty() && remoteTools.isEmpty()) {
        NoToolsMessage()
        return
    }

    // Effects

    LaunchedEffect(installedTools.size) {
        // The key is the source of truth. When the list size changes, the index is found again
        // from the key so the same tool stays selected. If the tool is gone, both index and key
        // are cleared.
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

    // The subscription is keyed on the current list, so the handlers always index into the list
    // that is on screen.
    DisposableShortcutSubscription(installedTools) {
        // Down
        addShortcut(dragDown, true) {
            // When a filter is active and nothing is selected, the first Down press selects index
            // 0 instead of skipping it. Otherwise the selection moves one step.
            val offset = if (listIsFiltered && selectedToolIndex.value == -1) 0 else 1

            coroutineScope.launch {
                mutex.withLock {
                    // The upper clamp runs before the lower one. On an empty list size - 1 is -1,
                    // which is lifted to 0, and getOrNull(0) then returns null, so nothing
                    // changes.
                    val newIndex = (selectedToolIndex.value + offset)
                        .coerceAtMost(installedTools.size - 1)
                        .coerceAtLeast(0)
                    val entry = installedTools.getOrNull(newIndex) ?: return@withLock
                    selectedToolIndex.value = newIndex
                    selectedToolKey.value = entry.key
                    applicationManager.showApplicationDetails(entry.key)
                }
            }
        }

        // Up
        addShortcut(dragUp, true) {
            // With an active filter and no selection the offset is 0, so the index stays -1 and
            // getOrNull finds nothing. Up never starts a selection.
            val offset = if (listIsFiltered && selectedToolIndex.value == -1) 0 else -1

            coroutineScope.launch {
                mutex.withLock {
                    val newIndex = selectedToolIndex.value + offset
                    val entry = installedTools.getOrNull(newIndex)
                    if (entry != null) {
                        selectedToolIndex.value = newIndex
                        selectedToolKey.value = entry.key
                        applicationManager.showApplicationDetails(entry.key)
                    }
                }
            }
        }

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

        addShortcut(Key.PageUp, true) {
            coroutineScope.launch {
                mutex.withLock {
                    // When nothing is selected (-1), this becomes 0 and selects the first tool.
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
                    // On an empty list lastIndex is -1, so the index becomes -1 and no key is
                    // stored.
                    val index = (selectedToolIndex.value + pageSize).coerceAtMost(installedTools.lastIndex)

                    selectedToolIndex.value = index
                    val selectedTool = installedTools.getOrNull(index)
                    if (selectedTool != null) {
                        selectedToolKey.value = selectedTool.key
                    }
                }
            }
        }

        addShortcut(Key.DirectionDown, true) {
            coroutineScope.launch {
                mutex.withLock {
                    if (selectedToolIndex.value in installedTools.indices) {
                        // The cap is size, not lastIndex. Stepping past the last tool gives an
                        // index where getOrNull returns null, so the selection stays on the last
                        // tool.
                        val newIndex = (selectedToolIndex.value + 1).coerceAtMost(installedTools.size)
                        val tool = installedTools.getOrNull(newIndex)
                        if (tool != null) {
                            selectedToolIndex.value = newIndex
                            selectedToolKey.value = tool.key
                        }
                    } else {
                        // With no valid selection, arrow keys start at the first tool.
                        installedTools.firstOrNull()?.let { tool ->
                            selectedToolIndex.value = 0
                            selectedToolKey.value = tool.key
                        }
                    }
                }
            }
        }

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

        addShortcut(Key.Enter) {
            coroutineScope.launch {
                mutex.withLock {
                    if (selectedToolIndex.value in installedTools.indices) {
                        // Enter does nothing unless the index points into the current list.
                        installedTools[selectedToolIndex.value].onClick()
                    }
                }
            }
        }
    }

    // Layout

    val uninstallInfoState = remember { mutableStateOf<ToolUninstallInfo?>(null) }
    // Both confirm and dismiss just clear the pending uninstall info, which hides the dialog.
    UninstallToolDialog(
        uninstallInfoState.value,
        remember(uninstallInfoState) {{ uninstallInfoState.value = null }},
        remember(uninstallInfoState) {{ uninstallInfoState.value = null }},
    )

    ScrollableColumn(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned(remember(viewport, density) {
                {
                    // The layout size is in pixels and is divided by the density truncated to an
                    // integer. At density 2.0, 800×600 px becomes 400×300. At density 2.5 the
                    // divisor is still 2.
                    viewport.value = it.size / density.toInt()
                }
            }),
        scrollState = scrollState,
    ) {
        CompositionLocalProvider(
            LocalViewportSize provides viewport.value,
            LocalViewportScrollState provides scrollState
        ) {
            toolsListContent(
                installedTools = installedTools,
                localManualTools = manualTools,
                localAutoTools = autoTools,
                remoteTools = remoteTools,
                enforcedVisibilityForRemoteTools = enforcedVisibilityForRemoteTools,
                storage = storage,
                coroutineScope = coroutineScope,
                applicationManager = applicationManager,
                i18n = i18n,
                filter = filter,
                model = model,
                statisticsManager = statisticsManager,
                density = density,
                listIsFiltered = listIsFiltered,
                uninstallInfoState = uninstallInfoState,
                selectedToolIndex = selectedToolIndex,
                enforcedVisibilityForManualTools = enforcedVisibilityForManualTools,
                storageManager = storageManager,
                onToolLaunching = onToolLaunching,
                onToolLaunched = onToolLaunched,
                enforcedVisibilityForAutoTools = enforcedVisibilityForAutoTools,
                nonInstalledTools = readyToInstallTools,
                anyUnseen = anyUnseen,
                onToolInstalling = onToolInstalling
            )
        }
    }
}
