package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings

/**
 * Pins the channel to the tool's current major version when withMajor is true. When false, it
 * stores null, which clears the pin.
 */
suspend fun saveMajorVersionChannel(
    tool: ApplicationManagerModelLocalEntryModel,
    applicationManager: ApplicationManager,
    withMajor: Boolean
) {
    val channelSettings = tool.settings ?: ChannelSettings()
    val applicationType = tool.feedItem.applicationType
    val channelId = tool.channelId
    // Only the filter's version changes. Quality and every other setting are carried over
    // from the current settings.
    val newSettings = channelSettings.copy(
        filter = channelSettings.filter.copy(
            version = if (withMajor) tool.feedItem.majorVersion else null
        )
    )
    applicationManager.saveChannelSettings(applicationType, channelId, newSettings)
}
