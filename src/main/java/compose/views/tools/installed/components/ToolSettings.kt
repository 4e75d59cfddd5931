/*
 * Renders the settings panel for one installed tool: update options, a configuration section and
 * an "Uninstall…" link. The link only stores a ToolUninstallInfo in remembered state. The dialog
 * at the top reads that state and is driven by it, and setting the state back to null closes it
 * again. Update choices are saved through the application manager inside coroutines, so the work
 * runs outside composition.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.demo.LocalApplicationManager
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalStatisticsManager
import com.jetbrains.toolbox.fus.Fus

import compose.components.ToolUninstallInfo
import compose.components.UninstallToolDialog
import compose.components.form.BooleanPreference
import compose.components.form.Field

import jewel.Label
import jewel.LocalOnInputEventDelay
import jewel.NoIndication
import jewel.unit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import navigation.LocalNavigator

import unnamed.APP_HORIZONTAL_PADDING

@Composable
fun ToolSettings(tool: ApplicationManagerModelLocalEntryModel) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Null means no uninstall dialog is pending; a non-null value names the tool the dialog is
    // about.
    val uninstallingToolState = remember { mutableStateOf<ToolUninstallInfo?>(null) }
    // One callback clears the state and then navigates back. The other callback, remembered per
    // state object, only clears it.
    UninstallToolDialog(uninstallingToolState.value, {
        uninstallingToolState.value = null
        navigator.back()
    }, remember(uninstallingToolState) {
        {
            uninstallingToolState.value = null
        }
    })

    // The input-event delay of 400 applies only to controls inside this block; the uninstall text
    // below does not get it.
    CompositionLocalProvider(
        LocalOnInputEventDelay provides 400L
    ) {
        // A null settings object counts as not installed via link, so the update options still
        // show.
        if (!(tool.settings?.installedViaLink ?: false)) {
            BooleanPreference(
                i18n.tr("Install updates automatically"),
                tool.settings?.installAutomatically ?: false,
                onChange = { installAutomatically ->
                    GlobalScope.launch {
                        // Because this runs in GlobalScope, the write is not cancelled when this
                        // composable leaves composition.
                        updateChannelSettings(applicationManager, tool, installAutomatically)
                    }
                }
            )

            // With only one quality level there is nothing to choose, so the field is hidden.
            if (tool.filter.quality.levels.size > 1) {
                Field(label = { Label(i18n.tr("Update to")) }) {
                    QualityRadioGroup(tool, i18n, applicationManager)
                }
            }

            // Unlike the toggle above, this change is saved in the application manager's own
            // coroutine scope.
            BooleanPreference(
                i18n.tr("Keep using {{version}}", "version" to tool.feedItem.majorVersion.name),
                tool.filter.majorVersion.selected,
                onChange = { applicationManager.launch { saveMajorVersionChannel(tool, applicationManager, it) } },
                description = i18n.tr("Ignore updates after the current version")
            )
        }

        // Shown whether or not the tool was installed via link.
        ConfigurationSection(tool)
    }

    val interactionSource = remember { MutableInteractionSource() }
    // A click logs the toolSettings counter, then fills the state, which opens the dialog above.
    // NoIndication removes the press feedback.
    Text(
        i18n.tr("Uninstall…"),
        modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING, top = 3.unit)
            .clickable(interactionSource, NoIndication, role = Role.Button, onClick = {
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) { }
                uninstallingToolState.value = ToolUninstallInfo(tool.feedItem.name, tool.feedItem.applicationType, tool.channelId)
            }).pointerHoverIcon(PointerIcon.Hand),
        color = MaterialTheme.colors.onError
    )
}
