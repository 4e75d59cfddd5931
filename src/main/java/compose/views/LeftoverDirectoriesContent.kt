/*
 * Renders the leftover-directory view as a vertical zebra list and hands every constructor value
 * unchanged to ApplicationZebraContent, which builds the per-application entries. Because
 * confirmDeleteState is a Compose MutableState of a nullable Application, writes made further down
 * are seen by whoever holds the same state object.
 */
package compose.views

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.DirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo
import com.jetbrains.toolbox.datamodel.LeftoverIDEDirectoryInfo.Companion.Application
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.layout.VerticalZebra
import jewel.unit
import kotlinx.coroutines.CoroutineScope
import name.kropp.kotlinx.gettext.I18n

// Presents the folders grouped by application.
class LeftoverDirectoriesContent(
  private val applications: List<Application>,
  private val groupedDirectoryInfos: Map<Application, List<LeftoverIDEDirectoryInfo>>,
  private val combinedInfos: Map<Application, DirectoryInfo?>,
  private val i18n: I18n,
  private val confirmDeleteState: MutableState<Application?>,
  private val osIntegrationManager: OSIntegrationManager,
  private val statisticsManager: StatisticsManager,
  private val localScope: CoroutineScope,
) {
  /**
   * The three leading arguments go to VerticalZebra positionally (a 2.unit size, a full-width
   * modifier, null), and the content object is built anew on each call of invoke.
   */
  @Composable
  operator fun invoke() = VerticalZebra(
    2.unit,
    Modifier.fillMaxWidth(),
    null,
    ApplicationZebraContent(
      applications,
      groupedDirectoryInfos,
      combinedInfos,
      i18n,
      confirmDeleteState,
      osIntegrationManager,
      statisticsManager,
      localScope,
    )
  )
}
