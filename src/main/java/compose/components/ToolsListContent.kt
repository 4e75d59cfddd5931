/*
 * Lays out the tools list as up to four stacked groups, each emitted only when its list is
 * non-empty: installed tools that can be reordered by drag, tools installed manually, tools
 * installed via link, and available tools. The last three groups collapse, and each resolves its
 * expanded flag the same way: a non-null enforced override wins, otherwise the stored display
 * setting applies. A header click flips that resolved flag, copies it into the override only when
 * one is already set, and persists it by launching an update of storageManager.storage in the
 * given scope. Flags computed up front tell earlier groups whether a later one follows.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.material.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager

import compose.components.dragAndDrop.Reorderable
import compose.components.dragAndDrop.move
import compose.components.layout.CollapsibleColumn
import compose.components.decorations.rememberResettableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

/**
 * Emits the installed, manually installed, automatically installed and available tools sections.
 */
@Composable
@Suppress("LongParameterList", "LongMethod", "CyclomaticComplexMethod", "BracesOnIfStatements")
internal fun ToolsListContent(
    installedTools: List<ToolItem>,
    manuallyInstalledTools: List<ApplicationManagerModelLocalEntryModel>,
    automaticallyInstalledTools: List<ApplicationManagerModelLocalEntryModel>,
    availableTools: List<ApplicationManagerModelRemoteEntryModel>,
    enforcedAvailableToolsVisibility: MutableState<Boolean?>,
    storage: State<Storage>,
    scope: CoroutineScope,
    applicationManager: ApplicationManager,
    i18n: I18n,
    filter: String,
    model: ModelJson,
    statisticsManager: StatisticsManager,
    density: Float,
    listIsFiltered: Boolean,
    uninstallingToolState: MutableState<ToolUninstallInfo?>,
    selectedIndex: MutableState<Int>,
    enforcedManualToolsVisibility: MutableState<Boolean?>,
    storageManager: StorageManager,
    onToolLaunching: () -> Unit,
    onToolLaunched: () -> Unit,
    enforcedAutoToolsVisibility: MutableState<Boolean?>,
    readyToInstallTools: List<ApplicationManagerModelRemoteEntryModel>,
    anyUnseenFreshTools: Boolean,
    onToolInstalling: () -> Unit,
) {
    // Each flag gates its own group and also tells the groups above it whether anything follows,
    // which decides their trailing spacer.
    val hasInstalledTools = installedTools.isNotEmpty()
    val hasManuallyInstalledTools = manuallyInstalledTools.isNotEmpty()

    val hasAutomaticallyInstalledTools = automaticallyInstalledTools.isNotEmpty()
    val hasAvailableTools = availableTools.isNotEmpty()

    // Installed Tools Section
    if (hasInstalledTools) {
        // Only the installed group is wrapped in Reorderable, so drag reordering applies to it
        // alone, and the resulting key order is sent to applicationManager.reorderTools tagged
        // "local".
        Reorderable(
            onDrop = { fromIndex, toIndex ->
                scope.launch {
                    // Both indices are read inside the launched coroutine, so they index the
                    // installedTools list captured by this composition, not a list recomposed
                    // after the drag ended.
                    // The tool dragged from fromIndex takes the place of the one at toIndex;
                    // equal indices keep the order.
                    applicationManager.reorderTools(installedTools.map { it.key }.toMutableList().move(fromIndex, toIndex), "local")
                }
            }
        ) {
            // ToolsListColumnContent returns a lambda that is invoked with the Reorderable scope
            // as its receiver through (this); the three group flags tell it which of the later
            // groups are present.
            ToolsListColumnContent(
                i18n = i18n,
                filter = filter,
                model = model,
                applicationManager = applicationManager,
                statisticsManager = statisticsManager,
                installedTools = installedTools,
                manuallyInstalledGroupVisible = hasManuallyInstalledTools,
                autoInstalledGroupVisible = hasAutomaticallyInstalledTools,
                availableGroupVisible = hasAvailableTools,
                density = density,
                listIsFiltered = listIsFiltered,
                uninstallingToolState = uninstallingToolState,
                selectedIndex = selectedIndex
            )(this)
        }
    }

    // Manually Installed Tools Section
    if (hasManuallyInstalledTools) {
        // Example: with no override and displayManuallyInstalledTools false the group is folded;
        // an override of true unfolds it whatever the stored setting says.
        val resolvedInstalledToolsVisibility =
            enforcedManualToolsVisibility.value
                ?: storage.value.displayManuallyInstalledTools

        // The header and the click handler read the same two sources as this flag, so the fold
        // state, the indicators and the next toggle stay consistent.
        CollapsibleColumn(
            titleContent = @Composable {
                // The header takes the raw states rather than the resolved flag and resolves
                // visibility itself, so it recomposes on its own when either state changes.
                ManualToolsHeader(
                    model = model,
                    enforcedManualToolsVisibility = enforcedManualToolsVisibility,
                    storage = storage,
                    i18n = i18n
                )
            },
            onHeaderClick = {
                toggleManualToolsVisibility(
                    enforcedManualToolsVisibility = enforcedManualToolsVisibility,
                    scope = scope,
                    storageManager = storageManager
                )
            },
            expanded = resolvedInstalledToolsVisibility,
            expandedContent = {
                ManualToolsList(
                    manuallyInstalledTools = manuallyInstalledTools,
                    uninstallingToolState = uninstallingToolState,
                    hasAutomaticallyInstalledTools = hasAutomaticallyInstalledTools,
                    hasAvailableTools = hasAvailableTools,
                    onToolLaunching = onToolLaunching,
                    applicationManager = applicationManager,
                    statisticsManager = statisticsManager,
                    onToolLaunched = onToolLaunched
                )
            }
        )
    }

    // Automatically Installed Tools Section
    if (hasAutomaticallyInstalledTools) {
        // Same resolution as the manual group, but against displayAutomaticallyInstalledTools and
        // its own override.
        val resolvedAutoToolsVisibility =
            enforcedAutoToolsVisibility.value
                ?: storage.value.displayAutomaticallyInstalledTools

        CollapsibleColumn(
            titleContent = @Composable {
                AutoToolsHeader(
                    model = model,
                    enforcedAutoToolsVisibility = enforcedAutoToolsVisibility,
                    storage = storage,
                    i18n = i18n
                )
            },
            onHeaderClick = {
                toggleAutoToolsVisibility(
                    enforcedAutoToolsVisibility = enforcedAutoToolsVisibility,
                    scope = scope,
                    storageManager = storageManager
                )
            },
            expanded = resolvedAutoToolsVisibility,
            expandedContent = {
                AutoToolsList(
                    automaticallyInstalledTools = automaticallyInstalledTools,
                    hasAvailableTools = hasAvailableTools,
                    model = model,
                    uninstallingToolState = uninstallingToolState,
                    onToolLaunching = onToolLaunching,
                    applicationManager = applicationManager,
                    statisticsManager = statisticsManager,
                    onToolLaunched = onToolLaunched
                )
            }
        )
    }

    // Available Tools Section
    if (hasAvailableTools) {
        // One lambda serves both the header click and the title's onToggle parameter, so both
        // routes flip visibility in the same way.
        val collapseAvailableTools = {
            hideAvailableTools(
                scope = scope,
                enforcedAvailableToolsVisibility = enforcedAvailableToolsVisibility,
                storageManager = storageManager
            )
        }

        // The calculation is remembered per state pair; the enforced value wins over the stored setting.
        val resolvedAvailableToolsVisibility =
            derivedStateOf(
                remember(
                    enforcedAvailableToolsVisibility,
                    storage
                ) {
                    {
                        // Reading both .value properties inside the lambda is what lets
                        // derivedStateOf track the override and the stored setting and recompute
                        // when either one changes.
                        enforcedAvailableToolsVisibility.value
                            ?: storage.value.displayAvailableTools
                    }
                }
            )

        // Survives recomposition and is handed to the TogglingStarted and TogglingFinished
        // handlers and to the list as togglingState, so the items can tell when the fold animation
        // is running.
        val areItemsToggling = remember { mutableStateOf(false) }

        CollapsibleColumn(
            titleContent = @Composable {
                // Receives the derived State itself rather than its value, so reading it happens
                // inside the header's composition.
                AvailableToolsContent(
                    readyToInstallTools = readyToInstallTools,
                    anyUnseenFreshTools = anyUnseenFreshTools,
                    resolvedAvailableToolsVisibility = resolvedAvailableToolsVisibility,
                    i18n = i18n,
                    onToggle = collapseAvailableTools
                )
            },
            onHeaderClick = collapseAvailableTools,
            expanded = resolvedAvailableToolsVisibility.value,
            onAnimationStart = TogglingStartedHandler(areItemsToggling),
            onAnimationEnd = TogglingFinishedHandler(areItemsToggling),
            expandedContent = {
                ToolsListAvailableToolsContent(
                    availableTools = availableTools,
                    onToolInstalling = onToolInstalling,
                    togglingState = areItemsToggling
                )(this)
            }
        )
    }
}

// Title of the manually installed (detected) tools section, with their count while it is folded.
@Composable
private fun ManualToolsHeader(
    model: ModelJson,
    enforcedManualToolsVisibility: MutableState<Boolean?>,
    storage: State<Storage>,
    i18n: I18n,
) {
    // The count comes from model.manual rather than from the list this group renders, and
    // indicators show only while the group is folded.
    val visible = enforcedManualToolsVisibility.value ?: storage.value.displayManuallyInstalledTools
    ColumnHeader(model.manual.size, displayIndicators = !visible) {
        // The label is looked up through i18n.tr, so it follows the current translation.
        Text(i18n.tr("Installed manually"))
    }
}

// Folds or unfolds the manually installed tools and stores the choice.
private fun toggleManualToolsVisibility(
    enforcedManualToolsVisibility: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
) {
    // Example: with no override and a stored true, visible becomes false, the override stays null,
    // and false is stored; with an override of false, both the override and the stored setting
    // become true.
    val visible = !(enforcedManualToolsVisibility.value ?: storageManager.storage.value.displayManuallyInstalledTools)
    // While a search forces the section open or shut, the click overrides that too.
    if (enforcedManualToolsVisibility.value != null) enforcedManualToolsVisibility.value = visible
    // The new value is computed before the launch, so the coroutine stores the state seen at click
    // time, and copy keeps every other Storage field unchanged.
    scope.launch { storageManager.storage.update { it.copy(displayManuallyInstalledTools = visible) } }
}

/**
 * Renders each manually installed entry with its uninstall setter and launch handler, then a
 * spacer when a later group exists.
 */
@Composable
private fun ManualToolsList(
    manuallyInstalledTools: List<ApplicationManagerModelLocalEntryModel>,
    uninstallingToolState: MutableState<ToolUninstallInfo?>,
    hasAutomaticallyInstalledTools: Boolean,
    hasAvailableTools: Boolean,
    onToolLaunching: () -> Unit,
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    onToolLaunched: () -> Unit,
) {
    // No key() wraps these entries, so any state held inside each item is tied to its position in
    // the list.
    manuallyInstalledTools.forEach { entry ->
        ManuallyInstalledTool(entry, UninstallingToolSetter(uninstallingToolState)) {
            // onToolLaunching fires before openTool is called, and onToolLaunched is passed to it
            // as the trailing lambda.
            onToolLaunching()
            // The statistics tags record a mouse-initiated launch of a manually installed tool.
            openTool(applicationManager, statisticsManager, entry, FusEnums.UIGenerator.MOUSE, FusEnums.ToolType.MANUALLY_INSTALLED) {
                onToolLaunched()
            }
        }
    }
    // The spacer appears only if the link-installed group or the available group is rendered
    // below.
    if (hasAutomaticallyInstalledTools || hasAvailableTools) ToolsGroupSpacer()
}

// Title of the tools installed through a link, with their count while the section is folded.
@Composable
private fun AutoToolsHeader(
    model: ModelJson,
    enforcedAutoToolsVisibility: MutableState<Boolean?>,
    storage: State<Storage>,
    i18n: I18n,
) {
    val visible = enforcedAutoToolsVisibility.value ?: storage.value.displayAutomaticallyInstalledTools
    // The count comes from model.auto, and indicators show only while the group is folded.
    ColumnHeader(model.auto.size, displayIndicators = !visible) {
        Text(i18n.tr("Installed via link"))
    }
}

// Folds or unfolds the tools installed through a link and stores the choice.
private fun toggleAutoToolsVisibility(
    enforcedAutoToolsVisibility: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
) {
    // Same flip as the manual toggle, applied to displayAutomaticallyInstalledTools and its
    // override.
    val visible = !(enforcedAutoToolsVisibility.value ?: storageManager.storage.value.displayAutomaticallyInstalledTools)
    if (enforcedAutoToolsVisibility.value != null) enforcedAutoToolsVisibility.value = visible
    // The update is launched in the given scope, so the stored setting changes asynchronously
    // after the click.
    scope.launch { storageManager.storage.update { it.copy(displayAutomaticallyInstalledTools = visible) } }
}

/**
 * Renders the tools installed via link, each keyed and holding its own opening flag, followed by a
 * spacer when available tools follow.
 */
@Composable
private fun AutoToolsList(
    automaticallyInstalledTools: List<ApplicationManagerModelLocalEntryModel>,
    hasAvailableTools: Boolean,
    model: ModelJson,
    uninstallingToolState: MutableState<ToolUninstallInfo?>,
    onToolLaunching: () -> Unit,
    applicationManager: ApplicationManager,
    statisticsManager: StatisticsManager,
    onToolLaunched: () -> Unit,
) {
    // Keying by application type and channel keeps each entry's remembered state attached to that
    // entry when the list reorders or shrinks.
    automaticallyInstalledTools.forEach { entry ->
        key(entry.feedItem.applicationType, entry.channelId) {
            // A per-entry flag that starts false, is set true on a launch click, and is passed to
            // InstalledTool as its fifth argument.
            val opening = rememberResettableState(false, 3000L)
            // The fourth argument is true when model.remote holds an entry with the same
            // applicationType as this installed one.
            InstalledTool(
                entry,
                false,
                false,
                model.remote.any { it.feedItem.applicationType == entry.feedItem.applicationType },
                opening.value,
                true,
                {
                    // The flag is set before onToolLaunching and openTool run, so the entry
                    // reflects the launch in the same click.
                    opening.value = true
                    onToolLaunching()
                    // These launches are tagged INSTALLED in statistics, the same type used for
                    // the installed group rather than a separate one.
                    openTool(applicationManager, statisticsManager, entry, FusEnums.UIGenerator.MOUSE, FusEnums.ToolType.INSTALLED) {
                        onToolLaunched()
                    }
                },
                UninstallingToolSetter(uninstallingToolState)
            )
        }
    }
    // Only the available group can follow this one, so it alone decides the spacer.
    if (hasAvailableTools) ToolsGroupSpacer()
}

// Title of the available tools, with their count and a "new" badge while the section is folded.
@Composable
private fun AvailableToolsContent(
    readyToInstallTools: List<ApplicationManagerModelRemoteEntryModel>,
    anyUnseenFreshTools: Boolean,
    resolvedAvailableToolsVisibility: State<Boolean>,
    i18n: I18n,
    onToggle: () -> Unit,
) {
    // The count uses readyToInstallTools, not availableTools; indicators show while the group is
    // folded, and the "new" badge depends on anyUnseenFreshTools.
    ColumnHeader(readyToInstallTools.size, displayIndicators = !resolvedAvailableToolsVisibility.value, new = anyUnseenFreshTools) {
        Text(i18n.tr("Available"))
    }
}

// Folds or unfolds the available tools and stores the choice.
private fun hideAvailableTools(
    scope: CoroutineScope,
    enforcedAvailableToolsVisibility: MutableState<Boolean?>,
    storageManager: StorageManager,
) {
    // Despite the function name, this flips visibility both ways, exactly like the other two
    // toggles, using displayAvailableTools.
    val visible = !(enforcedAvailableToolsVisibility.value ?: storageManager.storage.value.displayAvailableTools)
    // Setting the override only when it is already non-null leaves the stored setting in charge
    // whenever there is no override.
    if (enforcedAvailableToolsVisibility.value != null) enforcedAvailableToolsVisibility.value = visible
    // Because the stored copy is written on each click, the choice remains when a later search
    // sets and then clears the override.
    scope.launch { storageManager.storage.update { it.copy(displayAvailableTools = visible) } }
}
