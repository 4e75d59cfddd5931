/*
 * Draws the top-bar update indicator as three fade-animated slots: checking, updating, or the
 * update link. Each slot has its own condition over the observed check status and the self-update
 * info. The conditions exclude each other pairwise, so at most one slot is visible at a time. The
 * hotkey and the link share one click handler, which launches the self-update in the update
 * manager's scope.
 */
package compose.views

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.CheckingForUpdatesStatus
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.UpdateManager
import compose.components.LinkButton
import compose.components.Loader
import compose.components.decorations.FastFadeInOut
import compose.jewel.BoxWithHotkey
import compose.navigation.updateToolbox
import jewel.JewelTheme
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

/**
 * Renders the update-status progression shown in the top app bar:
 * "Checking for updates…" → "Updating…" → "Update <app>" link.
 */
class CheckingForUpdatesContent(
    private val checkForUpdatesState: State<CheckingForUpdatesStatus>,
    private val selfUpdates: UpdateInfo,
    private val i18n: I18n,
    private val updateManager: UpdateManager,
    private val topAppBarTextStyle: TextStyle,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Reading checkForUpdatesState.value here makes this composable recompose when the status
        // changes; checks whose reason is WINDOW_SHOWN run without showing this loader.
        FastFadeInOut(
            checkForUpdatesState.value.running &&
                checkForUpdatesState.value.reason != ModelUpdateReason.WINDOW_SHOWN
        ) {
            Loader(i18n.tr("Checking for updates…"))
        }
        // Shown only after checking has finished, so it never overlaps the checking loader.
        FastFadeInOut(!checkForUpdatesState.value.running && selfUpdates.updateRunning) {
            Loader(i18n.tr("Updating…"))
        }
        // A WINDOW_SHOWN check keeps the link visible: with running=true, reason=WINDOW_SHOWN,
        // updateRunning=false and updateAvailable=true, the link shows and both loaders stay
        // hidden.
        FastFadeInOut(
            (!checkForUpdatesState.value.running ||
                checkForUpdatesState.value.reason == ModelUpdateReason.WINDOW_SHOWN) &&
                !selfUpdates.updateRunning &&
                selfUpdates.updateAvailable
        ) {
            // One instance serves both the hotkey and the link, so either one triggers the same
            // update.
            val onClick = UpdateCheckClick(updateManager)

            JewelTheme(true) {
                CompositionLocalProvider(LocalTextStyle provides topAppBarTextStyle) {
                    BoxWithHotkey(
                        hotkey = updateToolbox,
                        tooltip = i18n.tr("Update {{appName}}", "appName" to "Toolbox App"),
                        action = onClick,
                    ) {
                        LinkButton(
                            text = i18n.tr(
                                "Update {{appName}} to {{version}}",
                                "appName" to "Toolbox App",
                                "version" to selfUpdates.version,
                            ),
                            onClick = onClick,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Starts the self-update in the update manager's scope.
 */
private class UpdateCheckClick(private val updateManager: UpdateManager) : () -> Unit {
    override fun invoke() {
        // Returns at once; update(false) runs in a coroutine launched in the manager's scope.
        updateManager.launch { updateManager.update(false) }
    }
}
