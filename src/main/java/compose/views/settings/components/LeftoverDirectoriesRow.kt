/*
 * Lays out the leftover-directories settings row in three parts. First comes a link that logs the
 * click and navigates through CleanUpLeftoverDirectoriesClick. Next is the current disk-usage
 * text, and last a context-help control that shows LeftoverDirectoriesHelp. The items are
 * vertically centred, with fixed gaps measured in layout units.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.decorations.SecondaryText
import compose.components.form.ContextHelp
import compose.navigation.Navigator
import jewel.unit
import name.kropp.kotlinx.gettext.I18n

class LeftoverDirectoriesRow(
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator,
  private val humanizedDiskUsage: State<String>
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(scope: RowScope) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // A new click handler is created on each recomposition, and it holds only the statistics
      // manager and navigator references.
      Link(
        i18n.tr("Clean up leftover tool directories…"),
        onClick = CleanUpLeftoverDirectoriesClick(statisticsManager, navigator)
      )
      Spacer(Modifier.width(0.75.unit))
      // Reading humanizedDiskUsage.value here subscribes this composable to the State, so the row
      // recomposes when the usage text changes.
      SecondaryText(humanizedDiskUsage.value, style = MaterialTheme.typography.body1)
      Spacer(Modifier.width(1.unit))
      ContextHelp("More on leftover tools directories") {
        LeftoverDirectoriesHelp(i18n).invoke()
      }
    }
  }
}
