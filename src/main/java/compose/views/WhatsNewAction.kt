/*
 * Handles opening What's New from the header: logs a usage event, navigates to the screen for the
 * given feed item, then, in non-snapshot builds, records the current build version as last shown.
 */
package compose.views

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.manager.StorageManager
import compose.navigation.Navigator
import kotlinx.coroutines.flow.update
import navigation.Screen

/**
 * Opens the "What's new in this version" screen and, outside snapshot builds,
 * stores the current build version.
 */
class WhatsNewAction(
    private val statisticsManager: StatisticsManager,
    private val navigator: Navigator,
    private val currentFeedItem: RemoteFeedItem,
    private val storageManager: StorageManager,
    private val selfUpdates: UpdateInfo,
) : () -> Unit {
    override fun invoke() {
        // The event records a mouse-driven open from the header, tagged with the running self
        // version.
        statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
            withSelf(selfUpdates.current)
            source = FusEnums.UISource.HEADER
        }
        navigator.navigate(Screen.WhatsNewInCurrentApp(currentFeedItem))

        // Snapshot builds skip the write, leaving lastShownWhatsNewVersion unchanged; the update
        // copies the stored value and changes only that field.
        if (!Build.isSNAPSHOT) {
            // Silently mark the current version as seen.
            storageManager.storage.update { it.copy(lastShownWhatsNewVersion = Build.version) }
        }
    }
}
