package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Sets only the auto-update flag while keeping the tool's other channel settings.
 */
internal suspend fun updateChannelSettings(applicationManager: ApplicationManager, tool: ApplicationManagerModelLocalEntryModel, enabled: Boolean) {
    // With no existing settings, fresh ChannelSettings are built with defaults for everything
    // except installAutomatically.
    val channelSettings = (tool.settings?.copy(installAutomatically = enabled)
        ?: ChannelSettings(installAutomatically = enabled))
    applicationManager.saveChannelSettings(tool.feedItem.applicationType, tool.channelId, channelSettings)
}
