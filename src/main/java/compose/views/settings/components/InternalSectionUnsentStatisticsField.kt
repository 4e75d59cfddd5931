/*
 * Renders a link button with a translated label whose click is handled by an OpenEventLogAction
 * built from the given coroutine scope and statistics manager.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import kotlinx.coroutines.CoroutineScope
import name.kropp.kotlinx.gettext.I18n

/**
 * Settings field with a link that shows unsent statistics.
 */
@Composable
fun RowScope.InternalSectionUnsentStatisticsField(
    i18n: I18n,
    scope: CoroutineScope,
    statisticsManager: StatisticsManager
) {
    LinkButton(i18n.tr("Show unsent statistics…"), OpenEventLogAction(scope, statisticsManager))
}
