/*
 * Saves edited heap-size text as a String-to-String function. It starts a coroutine on the
 * application manager, writes the text into a copied IntelliJ settings model, applies that model
 * for the tool's application type and channel, and returns the text unchanged.
 */
package compose.views.tools.installed.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.IntelliJModel

import kotlinx.coroutines.launch

internal class HeapSizeSettingsSaver(
    private val applicationManager: ApplicationManager,
    private val tool: ApplicationManagerModelLocalEntryModel,
    private val intellijSettings: IntelliJModel
) : Function1<String, String> {
    override fun invoke(text: String): String {
        // The save runs asynchronously, so invoke returns before applySettingsModel has finished.
        applicationManager.launch {
            val applicationType = tool.feedItem.applicationType
            val channelId = tool.channelId

            // The captured models stay unchanged, and only the dialog text and nested settings
            // differ in the copies.
            val updatedIntellijSettings = intellijSettings.copy(maximumHeapSizeDialogText = text)
            val updatedSettingsModel = tool.settingsModel.copy(intellijSettings = updatedIntellijSettings)
            applicationManager.applySettingsModel(applicationType, channelId, updatedSettingsModel)
        }
        return text
    }
}
