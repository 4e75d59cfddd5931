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

import com.jetbrains.toolbox.datamodel.SelfSettings
import com.jetbrains.toolbox.demo.LocalApplicationWindow
import com.jetbrains.toolbox.demo.LocalEndUserAgreementManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager

import components.layout.ViewBody
import components.layout.ViewFooter
import components.layout.defaultViewContentPaddings
import components.layout.defaultViewFooterPaddings

import jewel.Button
import jewel.Checkbox
import jewel.getUnit

import navigation.LocalNavigator

@Composable
fun EndUserAgreement() {
    val endUserConfirmationManager = LocalEndUserAgreementManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val window = LocalApplicationWindow.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Tied to this composable, so work launched from the Exit handler is cancelled if the view
    // leaves composition.
    val coroutineScope = rememberCoroutineScope()

    Column {
        // The body keeps the default side and bottom paddings, resolved for left-to-right layout,
        // but drops the top padding to zero. Weight 1 lets it take all height the footer leaves
        // free, pinning the footer to the bottom.
        ViewBody(
            PaddingValues(
                start = defaultViewContentPaddings.calculateStartPadding(LayoutDirection.Ltr),
                end = defaultViewContentPaddings.calculateEndPadding(LayoutDirection.Ltr),
                top = 0.getUnit(),
                bottom = defaultViewContentPaddings.calculateBottomPadding()
            ),
            Modifier.weight(1.0f),
            false
        ) {

        }

        ViewFooter(Modifier.padding(defaultViewFooterPaddings)) {
            Column {
                // The checkbox starts from the saved statistics setting, but toggling it changes
                // only this local state; the value is passed on only when Accept is pressed, so
                // Exit discards it. The cast assumes the settings value is a SelfSettings and
                // throws otherwise.
                var statsAllowed by remember {
                    // Kept in remember so the choice survives recomposition; it is read once and
                    // not re-synced if the stored setting changes while this view is shown.
                    mutableStateOf(
                        (settingsManager.settings.value as SelfSettings).statistics.enabled
                    )
                }

                Checkbox(
                    label = i18n.tr("Help JetBrains to improve {{appName}} by sending anonymous usage statistics", "appName" to "Toolbox App"),
                    checked = statsAllowed,
                    onCheckedChange = { statsAllowed = it },
                    modifier = Modifier.fillMaxWidth()
                )

                Spacer(Modifier.height(2.getUnit()))

                Row {
                    // Marked as the default button, so it is the primary action of the dialog.
                    Button(text = i18n.tr("Accept"), onClick = {
                        acceptAgreementClick(
                            endUserConfirmationManager,
                            settingsManager,
                            navigator,
                            statsAllowed
                        )
                    }, isDefault = true)
                    Spacer(Modifier.size(1.getUnit()))
                    Button(text = i18n.tr("Exit"), onClick = { exitAgreementClick(window, coroutineScope, statisticsManager) })
                }
            }
        }
    }
}
