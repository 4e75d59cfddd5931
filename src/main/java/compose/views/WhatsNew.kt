/*
 * Two What's New screens: one for the latest available app version with an Update footer, and one
 * that only shows a given WhatsNew. The first collects the update manager's status as Compose
 * state, so footer and content recompose as the status changes. The footer shows a loader while an
 * update runs and an Update button otherwise. Clicking the button runs UpdateAction, which logs
 * the click and then starts the update without blocking.
 */
package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import components.layout.View
import compose.components.Loader
import jewel.Button
import jewel.unit
import kotlinx.coroutines.launch

@Composable
fun WhatsNewInLatestApp() {
    val updateManager = LocalUpdateManager.current
    val statisticsManager = LocalStatisticsManager.current
    val updateInfo = updateManager.status.collectAsState()
    // The footer is hidden when no update is available and none is running.
    View(
        footerVisible = updateInfo.value.updateAvailable || updateInfo.value.updateRunning,
        footerContent = {
            val i18n = LocalI18n.current
            if (updateInfo.value.updateRunning) {
                Row(
                    modifier = Modifier.heightIn(min = 3.unit),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Loader(i18n.tr("Updating\u2026"))
                }
            } else {
                Button(
                    i18n.tr("Update"),
                    onClick = UpdateAction(statisticsManager, updateManager, updateInfo),
                    enabled = !updateInfo.value.updateRunning,
                    primary = true)
            }
        },
        content = {
            updateInfo.value.whats_new?.let { compose.components.WhatsNew(it) }
        },
    )
}

@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) {
    View() {
            compose.components.WhatsNew(whatsNew)
    }
}

/**
 * The Update button of the app's What's New: logs the click and starts the self-update in the update
 * manager's scope.
 */
private class UpdateAction(
    private val statisticsManager: StatisticsManager,
    private val updateManager: UpdateManager,
    private val updateInfo: State<UpdateInfo>,
) : () -> Unit {
    override fun invoke() {
        // The click is logged before the update starts, and UpdateFusLog reads the version from
        // updateInfo at log time.
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew, UpdateFusLog(updateInfo))
        // launch runs on updateManager as a coroutine scope, so the click handler returns without
        // waiting for the update.
        updateManager.launch { updateManager.update(false) }
    }
}
