/*
 * Link for editing a tool's JVM options: a click records a usage-statistics event for opening the
 * VM options, then asks the application manager to open the user VM options file for this tool's
 * application type and channel.
 */
package compose.views.tools.installed.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.LinkButton
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

internal class EditJvmOptionsLink(
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val osIntegration: OSIntegrationManager,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Logging runs right away on the click, while opening the file runs later in a coroutine
        // on the application manager's scope, so the event is logged even if opening fails; the
        // test tag lets UI tests find this link.
        LinkButton(i18n.tr("Edit JVM options…"), onClick = {
            statisticsManager.logger.log(Fus.Counters.UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
            applicationManager.launch { applicationManager.openUserVmOptionsFile(tool.feedItem.applicationType, tool.channelId, osIntegration) }
        }, modifier = Modifier.testTag("editJvmOptionsButton"))
    }
}
