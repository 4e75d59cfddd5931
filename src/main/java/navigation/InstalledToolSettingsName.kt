/*
 * Computes a display name on each invoke for the installed tool whose application type and channel
 * match the screen's idAndChannel. It scans the list for the first match and returns that tool's
 * custom name, or nameAndVersion when the custom name is null or empty. It throws
 * NoSuchElementException when nothing matches.
 */
package navigation

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel

internal class InstalledToolSettingsName(private val containingCollection: List<ApplicationManagerModelLocalEntryModel>, private val installedToolSettings: Screen.InstalledToolSettings) : () -> String {
    override fun invoke(): String {
        val predicate = { it:ApplicationManagerModelLocalEntryModel ->
            it.feedItem.applicationType == this.installedToolSettings.idAndChannel.applicationId && it.channelId == this.installedToolSettings.idAndChannel.channelId
        }
        for (element in containingCollection) if (predicate(element)) return element.let {
            val tool = it
            it.settings?.customName.let {
                      // If settings is null, the customName becomes null, so the fallback applies.
                      if (it.isNullOrEmpty()) tool.feedItem.nameAndVersion else it
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
