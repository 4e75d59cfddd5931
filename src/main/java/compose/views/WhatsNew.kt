package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.datamodel.WhatsNew
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.demo.LocalUpdateManager
import components.layout.View
import compose.components.Loader
import jewel.Button
import jewel.unit

@Composable
fun WhatsNewInLatestApp() {
    val updateManager = LocalUpdateManager.current
    val statisticsManager = LocalStatisticsManager.current
    val updateInfo = updateManager.status.collectAsState()
    // Shown only while an update is available or already running.
    View(
        isVisible = updateInfo.value.updateAvailable || updateInfo.value.updateRunning,
        action = {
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
                    isPrimary = true)
            }
        },
        content = {
            updateInfo.value.whats_new?.let { compose.components.WhatsNew(it) }
        },
    )
}

/**
 * Shows the given notes with no update action or visibility condition.
 */
@Composable
fun WhatsNewInCurrentApp(whatsNew: WhatsNew) {
    View() {
            compose.components.WhatsNew(whatsNew)
    }
}
