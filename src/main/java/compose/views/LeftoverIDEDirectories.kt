/*
 * Shows the leftover IDE directories reported by the disk usage manager, grouped by application,
 * with per-application and delete-all confirmation dialogs. The disk usage state flow drives
 * everything: its directory list is grouped, summed per application and ordered before being
 * passed to the list content. Two remembered states hold which confirmation dialog is open, and
 * the list content and footer button set them. A footer visibility callback hides the list and
 * swaps in an empty message only after the footer has animated away.
 */
package compose.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.time.Instant
import jewel.Button
import jewel.unit
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.demo.LocalDiskUsage
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import components.layout.ScrollableColumn
import components.layout.View
import compose.components.DEFAULT_BLINKER_SIZE
import compose.components.Dialog
import unnamed.APP_HORIZONTAL_PADDING
import compose.components.layout.VerticalZebra
import androidx.compose.foundation.layout.fillMaxWidth

@Composable
fun LeftoverIDEDirectories() {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val diskUsageManager = LocalDiskUsage.current
    val localScope = rememberCoroutineScope()
    // Collected as Compose state, so each new disk usage value recomposes the grouping, totals and
    // ordering below.
    val diskUsage by diskUsageManager.diskUsage.collectAsState()

    val directoryInfos = diskUsage.leftoverIDEDirectoryInfo
    val groupedDirectoryInfos = directoryInfos.groupBy { it.application }

    // Sums sizes and keeps the latest timestamps of all directories per application
    val sinkfooDirectoriesPerApplication = groupedDirectoryInfos.mapValues { (_, infos) ->
        infos.mapNotNull { it.directoryInfo }.fold(
            DirectoryInfo(size = 0, lastModified = Instant.EPOCH, lastAccessed = Instant.EPOCH)
        ) { acc, info ->
            DirectoryInfo(
                size = acc.size + info.size,
                lastModified = maxOf(acc.lastModified, info.lastModified),
                lastAccessed = maxOf(acc.lastAccessed, info.lastAccessed)
            )
        }
    }

    // Orders applications by their latest modification time, oldest first. An application whose
    // entries all have a null directoryInfo keeps the fold's seed, with size 0 and EPOCH times, so
    // it sorts to the front; two directories of 100 and 50 bytes give one entry of 150 with the
    // later of the two times.
    val applications = sinkfooDirectoriesPerApplication.entries
        .sortedBy { it.value.lastModified }
        .map { it.key }

    // Holds the application whose delete dialog is open, or null when none is open.
    val confirmDeleteState = remember { mutableStateOf<LeftoverIDEDirectoryInfo.Companion.Application?>(null) }
    val confirmDeleteAllState = remember { mutableStateOf(false) }
    // Starts true when there are directories and then follows the footer's visibility each time
    // its animation ends.
    var showContent by remember { mutableStateOf(directoryInfos.isNotEmpty()) }
    // Keyed on emptiness and showContent, so the flag is rebuilt when either changes. It becomes
    // true only when the list is empty and the footer has finished hiding, which keeps the empty
    // message from appearing while the footer is still animating out.
    var showNothingHere by remember(directoryInfos.isEmpty(), showContent) {
        mutableStateOf(directoryInfos.isEmpty() && !showContent)
    }

    View(
        footerVisible = directoryInfos.isNotEmpty(),
        footerContent = {
            Button(
                i18n.tr("Delete all directories…"),
                onClick = AskConfirmDeleteAllAction(confirmDeleteAllState),
                primary = true
            )
        },
        onFooterAnimationEnd = { visible -> showContent = visible },
        contentPaddings = PaddingValues(0.unit),
        contentScrollable = false,
    ) {
        // Returning early skips the dialogs and the list, so no stale dialog is drawn over the
        // empty message.
        if (showNothingHere) {
            NoDirectoriesMessage()
            return@View
        }

        // Shows no dialog if the chosen application no longer has entries, for example after its
        // directories were removed, even though the state still names it.
        confirmDeleteState.value?.let { application ->
            groupedDirectoryInfos[application]
                ?.takeIf { it.isNotEmpty() }
                ?.let { infos ->
                    Dialog(
                        text = i18n.tr(
                            i18n.trn(
                                "Are you sure you want to delete {{tool}} leftover directory?",
                                "Are you sure you want to delete {{tool}} leftover directories?",
                                infos.size.toLong()
                            ),
                            Pair("tool", application.fullName)
                        ),
                        primaryButton = i18n.tr("Delete"),
                        onPrimaryAction = DeleteLeftoverDirectoriesAction(statisticsManager, infos, diskUsageManager, application, confirmDeleteState),
                        title = i18n.tr("Confirm Deletion"),
                        dismissButton = i18n.tr("Cancel"),
                        onDismissAction = CancelDeleteLeftoverAction(application, confirmDeleteState)
                    )
                }
        }

        // The delete-all action receives the whole ungrouped list, not the per-application totals.
        if (confirmDeleteAllState.value) {
            Dialog(
                text = i18n.tr("Are you sure you want to delete all leftover directories?"),
                primaryButton = i18n.tr("Delete"),
                onPrimaryAction = DeleteAllLeftoverDirectoriesAction(statisticsManager, directoryInfos, diskUsageManager, confirmDeleteAllState),
                title = i18n.tr("Confirm Deletion"),
                dismissButton = i18n.tr("Cancel"),
                onDismissAction = CancelDeleteAllAction(confirmDeleteAllState)
            )
        }

        ScrollableColumn(
            modifier = Modifier.fillMaxSize(),
            paddings = PaddingValues(horizontal = APP_HORIZONTAL_PADDING, vertical = DEFAULT_BLINKER_SIZE),
        ) {
            // LeftoverIDEDirectoriesContent returns a function that is invoked with the zebra's
            // content scope as its receiver.
            VerticalZebra(2.unit, Modifier.fillMaxWidth(), content = { LeftoverIDEDirectoriesContent(
                applications,
                groupedDirectoryInfos,
                sinkfooDirectoriesPerApplication,
                i18n,
                confirmDeleteState,
                osIntegrationManager,
                statisticsManager,
                localScope
            )(this) })
        }
    }
}

/**
 * Fills the available space and centers a single translated line of text.
 */
@Composable
private fun NoDirectoriesMessage(modifier: Modifier = Modifier) {
    val i18n = LocalI18n.current

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(
            text = i18n.tr("No directories found"),
            style = MaterialTheme.typography.subtitle1,
        )
    }
}
