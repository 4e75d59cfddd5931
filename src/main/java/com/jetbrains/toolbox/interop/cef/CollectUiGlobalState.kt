/*
 * Turns each modal state from the global UI state flow into navigation. Going back to Normal pops
 * a screen, and the other handled states push a matching screen. The feed item and enterprise
 * config states also show the window at the tray icon's location. previousState lasts across
 * emissions and is set in finally, so a state whose handling threw still counts as the previous
 * one.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.demo.ToolboxUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import navigation.Screen
import org.tinylog.kotlin.Logger
import unnamed.TrayIcon

suspend fun CoroutineScope.collectUiGlobalState(
    uiGlobalState: UIGlobalState,
    ui: ToolboxUi,
    trayIcon: TrayIcon
) {
    // Starts as Normal so that a first Normal emission does not navigate back.
    var previousState: UIModalState = UIModalState.Normal

    uiGlobalState.state.collectLatest { state ->
        Logger.info("Global UI state change $previousState -> $state")
        try {
            when {
                state == UIModalState.Normal -> {
                    // Back is taken only when leaving a modal state: Progress then Normal pops
                    // once, while Normal then Normal does nothing.
                    if (previousState != UIModalState.Normal) {
                        ui.navigator.back(true)
                    }
                }

                state is UIModalState.LicenseAgreement -> {
                    ui.navigator.navigate(Screen.LicenseAgreement(state.toolAndItem))
                }

                state is UIModalState.FeedjetItem -> {
                    val screen = Screen.ProposeInstall(state.feedItem)

                    // the navigator may not be initialized yet
                    try {
                        ui.navigator.navigate(screen)
                    } catch (_: UninitializedPropertyAccessException) {
                    }

                    // Runs even if navigate threw, and the target screen is passed in directly
                    // here.
                    trayIcon.withLocation { ui.toggleWindowVisibility(it, screen, true) }
                }

                state is UIModalState.Progress -> {
                    ui.navigator.navigate(Screen.ModalAction(state.message))
                }

                state is UIModalState.CandidateEnterpriseConfig -> {
                    val screen = Screen.ProposeEnterpriseConfig(state.config)

                    // the navigator may not be initialized yet
                    try {
                        ui.navigator.navigate(screen)
                    } catch (_: UninitializedPropertyAccessException) {
                    }

                    trayIcon.withLocation { ui.toggleWindowVisibility(it, screen, true) }
                }
            }
        } catch (t: Exception) {
            // Any other failure in navigation or window handling is logged at debug level and
            // dropped, so collection goes on with the next state.
            Logger.debug("Failed to switch window state: ${t.message}")
        } finally {
            previousState = state
        }

    }
}
