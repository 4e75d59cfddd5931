/*
 * Emits one full-width, start-aligned row per leftover directory info, in list order, and wraps
 * each row in a tooltip naming the platform's file manager. The row body comes from
 * LeftoverDirectoryRow, which is constructed for each item with the statistics manager, coroutine
 * scope and OS integration manager and then invoked at once inside the tooltip.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.layout.VerticalZebraScope
import compose.jewel.TooltipArea
import kotlinx.coroutines.CoroutineScope
import name.kropp.kotlinx.gettext.I18n

// One row per leftover directory, each wrapped in a "Show in file manager" tooltip.
class LeftoverDirectoryRowContent(
  private val infos: List<LeftoverIDEDirectoryInfo>,
  private val i18n: I18n,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val localScope: CoroutineScope,
) {
  @Composable
  operator fun invoke(verticalZebraScope: VerticalZebraScope) = infos.forEach {
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
      // The template's fileManager placeholder is filled from the OS integration manager for every
      // row, and an empty infos list emits nothing.
      TooltipArea(i18n.tr("Show in {{fileManager}}",
        "fileManager" to osIntegrationManager.getFileManagerName())) {
        LeftoverDirectoryRow(it, statisticsManager, localScope, osIntegrationManager)()
      }
    }
  }
}
