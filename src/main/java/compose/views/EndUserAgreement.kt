/*
 * Shows the end-user agreement screen. The agreement text fills the space above a footer that
 * holds a statistics opt-in checkbox and the Accept and Exit buttons. Managers, the window, the
 * navigator and translations all come from composition locals. The checkbox choice lives in
 * remembered local state, and the same state holder goes to both the checkbox handler and the
 * Accept action. Exit hides the window, then sends statistics in a coroutine and ends the process
 * with status 0.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.ApplicationWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.system.exitProcess

import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager

import components.layout.ViewBody
import components.layout.ViewFooter
import components.layout.DefaultViewContentPaddings
import components.layout.DefaultViewFooterPaddings

import jewel.Button
import jewel.Checkbox
import jewel.unit

import navigation.LocalNavigator

@Composable
fun EndUserAgreement() {
    val endUserConfirmationManager = LocalEndUserAgreementManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val window = LocalApplicationWindow.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // This scope lives across recompositions and is cancelled when this screen leaves composition.
    // Exit launches the suspending statistics send into it, because the click handler itself
    // cannot suspend.
    val coroutineScope = rememberCoroutineScope()

    Column {
        // Start and end paddings are always resolved for left-to-right. Top is zero, so the text
        // starts flush with the top. weight(1f) gives the body whatever height the footer leaves,
        // which keeps the footer at the bottom.
        ViewBody(
            PaddingValues(
                start = DefaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
                end = DefaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
                top = 0.unit,
                bottom = DefaultViewContentPaddings.calculateBottomPadding()
            ),
            Modifier.weight(1.0f),
            false,
            ComposableSingletonsEndUserAgreement.agreementText
        )

        ViewFooter(Modifier.padding(DefaultViewFooterPaddings)) {
            Column {
                // The checkbox starts from the saved statistics setting, but toggling it changes
                // only this local state; the value is passed on only when Accept is pressed, so
                // Exit discards it.
                val statsAllowedState = remember {
                    // With no keys, remember reads the setting only on first composition. Later
                    // changes to the settings do not reset the checkbox.
                    mutableStateOf(
                        settingsManager.settings.value.statistics.enabled
                    )
                }

                // The handler receives the state holder, not its value, so it can write the new
                // choice. Writing that state recomposes the checkbox.
                Checkbox(
                    label = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                    checked = statsAllowedState.value,
                    onCheckedChange = StatisticsOptInHandler(statsAllowedState),
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(2.unit))

                Row {
                    // Accept gets the same state holder, so it sees the checkbox value as it is
                    // when clicked.
                    Button(i18n.tr("Accept"), onClick = AcceptEndUserAgreementAction(
                        endUserConfirmationManager,
                        settingsManager,
                        navigator,
                        statsAllowedState
                    ), primary = true)
                    Spacer(Modifier.size(1.unit))
                    Button(i18n.tr("Exit"), onClick = { exitAgreementClick(window, coroutineScope, statisticsManager) })
                }
            }
        }
    }
}

/**
 * Exit: the window is hidden at once, then the collected statistics are sent and the app quits.
 */
private fun exitAgreementClick(window: ApplicationWindow, coroutineScope: CoroutineScope, statisticsManager: StatisticsManager) {
    // When there is no underlying window, the hiding step is skipped, but the statistics are still
    // sent and the process still exits.
    window.window?.isVisible = false
    coroutineScope.launch {
        sendExitStatistics(statisticsManager)
    }
}

/**
 * Sends the statistics collected so far and quits, for a user who leaves without accepting.
 */
internal suspend fun sendExitStatistics(statisticsManager: StatisticsManager) {
    statisticsManager.send()
    // This runs only after send returns normally. exitProcess never returns.
    exitProcess(0)
}
