package compose.views.settings.components

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SettingsManager
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class StagingToggleAction(
    private val settingsManager: SettingsManager,
    private val applicationManager: ApplicationManager
) : (Boolean) -> Unit {
    override fun invoke(staging: Boolean) {
        // update retries the lambda on concurrent changes, so only the staging flag changes and
        // other edits survive.
        settingsManager.settings.update {
            it.copy(internal = it.internal.copy(useStaging = staging))
        }

        // The feeds are reloaded after the settings update, so the reload sees the new staging
        // value.
        applicationManager.launch {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
        }
    }
}
