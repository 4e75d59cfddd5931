package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.Storage
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager

import compose.components.dragAndDrop.Reorderable
import compose.components.layout.CollapsibleColumn

import kotlinx.coroutines.CoroutineScope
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
    // These flags are computed once and passed down, so each section can tell whether any section
    // follows it.
    val hasInstalledTools = installedTools.isNotEmpty()
    val hasManuallyInstalledTools = manuallyInstalledTools.isNotEmpty()

    val hasAutomaticallyInstalledTools = automaticallyInstalledTools.isNotEmpty()
    val hasAvailableTools = availableTools.isNotEmpty()

    // Installed Tools Section
    if (hasInstalledTools) {
        Reorderable(
            onMove = { fromIndex, toIndex ->
                scope.launch {
                    // Both indices are read inside the launched coroutine, so they index the
                    // installedTools list captured by this composition, not a list recomposed
                    // after the drag ended.
                    val toTag = installedTools[fromIndex].baseModel.applicationIdAndChannel
                    val beforeToTag = installedTools[toIndex].baseModel.applicationIdAndChannel
                    // The tool dragged from fromIndex is moved in front of the one now at toIndex;
                    // equal indices pass the same tag twice.
                    applicationManager.moveBundledTool(toTag, beforeToTag)
                }
            }
        ) {
            InstalledToolsItems(
                i18n = i18n,
                filterPredicate = filter,
                model = model,
                applicationManager = applicationManager,
                statisticsManager = statisticsManager,
                toolGroup = installedTools,
                hasManuallyInstalledTools = hasManuallyInstalledTools,
                hasAutomaticallyInstalledTools = hasAutomaticallyInstalledTools,
                hasAvailableTools = hasAvailableTools,
                density = density,
                listIsFiltered = listIsFiltered,
                uninstallingToolState = uninstallingToolState,
                selectedIndex = selectedIndex.value
            )
        }
    }

    // Manually Installed Tools Section
    if (hasManuallyInstalledTools) {
        // A non-null enforced value overrides the stored preference; null falls back to
        // displayManuallyInstalledTools.
        val resolvedInstalledToolsVisibility =
            enforcedManualToolsVisibility.value
                ?: storage.value.displayManuallyInstalledTools

        CollapsibleColumn(
            header = @Composable {
                ManualToolsHeader(
                    model = model,
                    enforcedManualToolsVisibility = enforcedManualToolsVisibility,
                    storage = storage,
                    i18n = i18n
                )
            },
            actions = {
                toggleManualToolsVisibility(
                    enforcedManualToolsVisibility = enforcedManualToolsVisibility,
                    scope = scope,
                    storageManager = storageManager
                )
            },
            contentVisible = resolvedInstalledToolsVisibility,
            content = {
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
        // Same rule as the manual section: the enforced value wins, and null defers to
        // displayAutomaticallyInstalledTools.
        val resolvedAutoToolsVisibility =
            enforcedAutoToolsVisibility.value
                ?: storage.value.displayAutomaticallyInstalledTools

        CollapsibleColumn(
            header = @Composable {
                AutoToolsHeader(
                    model = model,
                    enforcedAutoToolsVisibility = enforcedAutoToolsVisibility,
                    storage = storage,
                    i18n = i18n
                )
            },
            actions = {
                toggleAutoToolsVisibility(
                    enforcedAutoToolsVisibility = enforcedAutoToolsVisibility,
                    scope = scope,
                    storageManager = storageManager
                )
            },
            contentVisible = resolvedAutoToolsVisibility,
            content = {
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
        // One lambda serves both the header's onToggle and the column's actions, so both paths
        // hide the section the same way.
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
                        // Because this reads both states inside derivedStateOf, a change to either
                        // one updates the result without re-creating the lambda.
                        enforcedAvailableToolsVisibility.value
                            ?: storage.value.displayAvailableTools
                    }
                }
            )

        // Set true when the column toggles and false once all chunks have toggled, so
        // AvailableToolsItems can tell a collapse or expand is in progress.
        val areItemsToggling = remember { mutableStateOf(false) }

        // The header receives the derived State itself, while contentVisible takes a snapshot of
        // its value in this composition.
        CollapsibleColumn(
            header = @Composable {
                AvailableToolsContent(
                    readyToInstallTools = readyToInstallTools,
                    anyUnseenFreshTools = anyUnseenFreshTools,
                    resolvedAvailableToolsVisibility = resolvedAvailableToolsVisibility,
                    i18n = i18n,
                    onToggle = collapseAvailableTools
                )
            },
            actions = collapseAvailableTools,
            contentVisible = resolvedAvailableToolsVisibility.value,
            onToggle = {
                areItemsToggling.value = true
            },
            onToggleAllToolboxChunks = {
                areItemsToggling.value = false
            },
            content = {
                AvailableToolsItems(
                    availableTools = availableTools,
                    onToolInstalling = onToolInstalling,
                    areItemsToggling = areItemsToggling
                )
            }
        )
    }
}
