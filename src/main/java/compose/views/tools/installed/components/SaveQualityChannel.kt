/*
 * Persists a new update quality for one installed tool's channel by rewriting its channel
 * settings.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ToolUpdateQualityLevel

suspend fun saveQualityChannel(tool: ApplicationManagerModelLocalEntryModel, applicationManager: ApplicationManager, level: ToolUpdateQualityLevel) {
    // A tool with no saved settings starts from default ChannelSettings.
    val channelSettings = tool.settings ?: ChannelSettings()
    val applicationType = tool.feedItem.applicationType
    val channelId = tool.channelId
    // Only the filter's quality changes; the version and all other settings are kept.
    val newSettings = channelSettings.copy(
        filter = channelSettings.filter.copy(
            quality = level.item
        )
    )
    applicationManager.saveChannelSettings(applicationType, channelId, newSettings)
}
