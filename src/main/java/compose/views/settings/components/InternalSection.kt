/*
 * Renders a collapsible settings section of debug and internal switches, using composition locals
 * for accounts, settings, statistics, navigation and snackbars. Each control reads its value from
 * the settings flow collected as state and writes back by updating that same flow, so the section
 * recomposes with the new value. Statistics actions run in a coroutine scope tied to this
 * composition. The staging and install-location toggles appear only while some signed-in account
 * qualifies as internal.
 */
package compose.views.settings.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalSettingsManager
import com.jetbrains.toolbox.demo.LocalSnackbarManager
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus

import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings

import jewel.DropdownItem
import jewel.Select
import jewel.unit

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import navigation.LocalNavigator
import navigation.Screen
import com.jetbrains.toolbox.SnackbarInfo

import unnamed.WARNING_TEXT_COLOR

@Composable
fun InternalSection() {
    // Collecting the accounts as state makes the internal check below run again when accounts
    // change; with no accounts, any returns false and the internal-only toggles stay hidden.
    val accountsState = LocalAccountManager.current.jba.accounts.collectAsState()
    // Internal-only switches are shown to accounts with a company e-mail address
    val isJBInternal = accountsState.value.any { it.allEmails.any { email -> email.endsWith("@company.example") } }
    val applicationManager = LocalApplicationManager.current
    val settingsManager = LocalSettingsManager.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val navigator = LocalNavigator.current
    val snackbarManager = LocalSnackbarManager.current

    // Each update replaces the whole settings value through nested copy calls, so only the one
    // field being changed differs and every other setting keeps its value.
    val settings by settingsManager.settings.collectAsState()
    // This scope is cancelled when the section leaves composition, so a send or reset still
    // running at that point is cancelled with it.
    val scope = rememberCoroutineScope()

    // onExpand logs a usage counter each time the section is opened.
    CollapsibleSection(
        i18n.tr("Internal"),
        onExpand = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) { }
        },
    ) {
        // Start and end padding are computed for left-to-right regardless of locale, unlike the
        // Demo features field below, which uses the current layout direction.
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = DefaultFieldPaddings.calculateTopPadding(),
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit,
            ),
            trailingAction = {
                val items = GraphicsApi.AVAILABLE.map { DropdownItem(it.name, it) }
                Select(items, settings.internal.graphicsApi, { selectedApi ->
                    settingsManager.settings.update { it.copy(internal = it.internal.copy(graphicsApi = selectedApi)) }
                })
                Text("Debug", modifier = Modifier.absoluteOffset(0.35.unit, (-0.25).unit), color = WARNING_TEXT_COLOR.current, style = MaterialTheme.typography.overline)
            },
        ) {
            Text(i18n.tr("Graphics API"))
        }

        // Window mode lives under settings.ui, not settings.internal, so this copy goes through
        // the ui branch.
        BooleanPreference(
            i18n.tr("Window mode"),
            settings.ui.windowMode,
            onChange = { windowMode ->
                settingsManager.settings.update { it.copy(ui = it.ui.copy(windowMode = windowMode)) }
            }
        )

        // The check is made again on every recomposition; hiding these toggles does not change the
        // values already stored in settings.
        if (isJBInternal) {
            // The setting is updated before the config repository is reloaded, so the reload
            // already sees the new value.
            BooleanPreference(
                "Use staging server",
                settings.internal.useStaging,
                onChange = StagingToggleAction(settingsManager, applicationManager)
            )

            BooleanPreference(
                "Use new Install Location",
                settings.internal.useNewInstallLocation,
                onChange = NewImplToggleAction(settingsManager)
            )
        }

        // The toggle action is built from the settings manager and receives the new checked state
        // as its onChange handler.
        BooleanPreference(
            i18n.tr("Display build numbers for installed tools"),
            settings.internal.showInstalledBuild,
            onChange = InstalledBuildToggleAction(settingsManager)
        )

        BooleanPreference(
            i18n.tr("Display build numbers for manually installed tools"),
            settings.internal.showManuallyInstalledBuild,
            onChange = ManuallyInstalledToggleAction(settingsManager)
        )

        val layoutDirection = LocalLayoutDirection.current
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
                top = 13.dp,
                end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
                bottom = DefaultFieldPaddings.calculateBottomPadding(),
            ),
        ) {
            Text(i18n.tr("Demo features"), modifier = Modifier.clickable { navigator.navigate(Screen.KitchenSink) })
        }

        Field {
            Text(i18n.tr("Send statistics"), modifier = Modifier.clickable {
                // Each click launches a new coroutine, so repeated clicks can start several sends
                // at once.
                scope.launch { statisticsManager.send() }
            })
        }

        // The description shows the string form of the whole internal settings object, so it
        // changes whenever any internal value changes.
        Field(
            description = {
                Text(settings.internal.toString())
            },
        ) {
            Text(i18n.tr("Reset statistics"), modifier = Modifier.clickable {
                // The snackbar is shown only after reset returns; if reset throws, no confirmation
                // appears.
                scope.launch {
                    statisticsManager.reset()
                    snackbarManager.showSnackbar(SnackbarInfo.inAppNotification(i18n.tr("Statistics reset")))
                }
            })
        }

        // The value returned by each helper call is invoked with the field's input receiver, which
        // renders it inside the field.
        Field(input = { ForceSubmitStatisticsField(i18n, scope, statisticsManager, snackbarManager)(this) })
        Field { InternalSectionUnsentStatisticsField(i18n, scope, statisticsManager) }
        Field(input = { TestWhatsNewField(i18n, navigator)(this) })
    }
}
