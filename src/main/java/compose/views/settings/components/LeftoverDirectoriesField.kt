/*
 * Wraps the leftover-directories row in a form Field so it can be shown as content inside an
 * animated settings section. The start and end padding come from the default field insets,
 * resolved for the current layout direction. The vertical spacing is set here instead. The row is
 * handed the same i18n, statistics manager, navigator and disk-usage state that this field
 * receives.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings
import compose.navigation.Navigator
import jewel.unit
import name.kropp.kotlinx.gettext.I18n

class LeftoverDirectoriesField(
  private val layoutDirection: LayoutDirection,
  private val i18n: I18n,
  private val statisticsManager: StatisticsManager,
  private val navigator: Navigator,
  private val humanizedDiskUsage: State<String>
) : @Composable (AnimatedVisibilityScope) -> Unit {
  @Composable
  override fun invoke(scope: AnimatedVisibilityScope) {
    Field(
      paddings = PaddingValues(
        start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
        top = 1.unit,
        end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
        bottom = 0.5.unit
      ),
      input = { LeftoverDirectoriesRow(i18n, statisticsManager, navigator, humanizedDiskUsage)(this) }
    )
  }
}
