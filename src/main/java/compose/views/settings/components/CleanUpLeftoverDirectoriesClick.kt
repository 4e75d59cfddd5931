/*
 * Handles a click on the leftover-directories link by logging a usage event and then opening the
 * leftover directories screen.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.navigation.Navigator
import navigation.Screen

class CleanUpLeftoverDirectoriesClick(
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator
) : () -> Unit {
  override fun invoke() {
    // The event is logged with LeftoverDirectoriesLogger, which sets its action to OPEN and its
    // generator to MOUSE.
    statisticsManager.logger.logVararg(
      Fus.Counters.UI.leftoverIDEDirectories,
      LeftoverDirectoriesLogger,
    )
    navigator.navigate(Screen.LeftoverIDEDirectories())
  }
}
