/*
 * Callback that opens the statistics event log in a coroutine on the given scope rather than in
 * the caller.
 */
package compose.views.settings.components

import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenEventLogAction(
    private val scope: CoroutineScope,
    private val statisticsManager: StatisticsManager
) : () -> Unit {
    override fun invoke() {
        // launch returns immediately, so the caller is not blocked while the log opens.
        scope.launch {
            statisticsManager.openEventLog()
        }
    }
}
