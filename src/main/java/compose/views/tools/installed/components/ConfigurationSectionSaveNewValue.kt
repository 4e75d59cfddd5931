package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Keeps existing channel settings and replaces only the custom name. If there are no settings yet,
 * it creates them with just that field.
 */
internal suspend fun configurationSectionSaveNewValue(
    applicationManager: ApplicationManager,
    tool: ApplicationManagerModelLocalEntryModel,
    newValue: String?
) = applicationManager.saveChannelSettings(
    applicationId = tool.feedItem.applicationType,
    channelId = tool.channelId,
    model = tool.settings?.copy(customName = newValue) ?: ChannelSettings(
        customName = newValue,
    ),
)
