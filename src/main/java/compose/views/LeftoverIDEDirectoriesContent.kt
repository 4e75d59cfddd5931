package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.manager.StatisticsManager

import compose.components.layout.VerticalZebra
import compose.components.layout.VerticalZebraScope

import jewel.Button
import jewel.unit

import kotlinx.coroutines.CoroutineScope

import name.kropp.kotlinx.gettext.I18n

/**
 * Renders all leftover IDE directories that belong to the supplied [applications].
 * Applications without directories or without combined info are skipped.
 *
 * @param applications The applications to include.
 * @param groupedDirectoryInfos All leftover IDE directories grouped by application.
 * @param combinedInfos Combined DirectoryInfo for each application.
 * @param i18n Localization function.
 * @param confirmDeleteState Shared State object for the application whose directories are pending
 *   deletion.
 * @param osIntegrationManager Toolbox OS integration, passed to the directory rows.
 * @param statisticsManager Toolbox statistics manager.
 * @param localScope Coroutine scope passed to the directory rows.
 */
class LeftoverIDEDirectoriesContent(
    private val applications: List<LeftoverIDEDirectoryInfo.Companion.Application>,
    private val groupedDirectoryInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, List<LeftoverIDEDirectoryInfo>>,
    private val combinedInfos: Map<LeftoverIDEDirectoryInfo.Companion.Application, DirectoryInfo>,
    private val i18n: I18n,
    private val confirmDeleteState: MutableState<LeftoverIDEDirectoryInfo.Companion.Application?>,
    private val osIntegrationManager: OSIntegrationManager,
    private val statisticsManager: StatisticsManager,
    private val localScope: CoroutineScope,
) : @Composable (VerticalZebraScope) -> Unit {
    @Composable
    override fun invoke(zebraScope: VerticalZebraScope) {
        // Applications are drawn in the order of the list, not the order of the maps.
        for (application in applications) {
            // Applications whose directory list is null or empty are skipped, so no header or
            // Delete button is drawn for an application with nothing to delete.
            val infos = groupedDirectoryInfos[application].takeUnless { it.isNullOrEmpty() } ?: continue
            // Without combined info the whole application is skipped, even if it has directories.
            val combinedInfo = combinedInfos[application] ?: continue
            Column {
                Row(Modifier.fillMaxWidth()) {
                    // The weight gives the name column all remaining width, so the Delete button
                    // keeps its natural size at the right edge. Baseline alignment here and on the
                    // button row lines up the button label with the first baseline of the name
                    // column.
                    Row(Modifier.weight(1f).alignByBaseline()) {
                        Column {
                            Text(
                                application.fullName,
                                style = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold)
                            )
                            Spacer(Modifier.height(1.unit))
                            // Text inside that does not set its own style falls back to body2.
                            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                                CombinedDirectoryInfoRow(combinedInfo, i18n)()
                            }
                        }
                    }

                    Row(Modifier.padding(start = 0.5.unit).alignByBaseline()) {
                        // The shared state holds at most one application, so every Delete button
                        // writes to the same pending-deletion slot.
                        Button(i18n.tr("Delete…"), AskConfirmDeleteLeftoverAction(application, confirmDeleteState))
                    }
                }
                Spacer(Modifier.height(1.unit))
                VerticalZebra(1.unit) {
                    LeftoverDirectoryRowContent(infos, i18n, osIntegrationManager, statisticsManager, localScope)(this)
                }
            }
        }
    }
}
