/*
 * Renders a labelled text input for the proxy configuration URL inside an animated-visibility
 * section. The input shows the URL from the shared settings State, and each edit goes through a
 * separate handler that writes it back into SettingsManager's settings flow.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import jewel.Input
import name.kropp.kotlinx.gettext.I18n
import kotlinx.coroutines.flow.update

internal class ProxySectionConfigUrlField(
    private val i18n: I18n,
    private val settingsState: State<SelfSettings>,
    private val settingsManager: SettingsManager,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        Field(
            input = {
                Input(
                    value = settingsState.value.proxy.configurationUrl,
                    label = i18n.tr("Configuration URL"),
                    onValueChange = ProxySectionUrlChangeHandler(settingsManager),
                )
            },
        )
    }
}

/**
 * Stores the typed proxy configuration URL.
 */
private class ProxySectionUrlChangeHandler(private val settingsManager: SettingsManager) : (String) -> Unit {
    override fun invoke(url: String) {
        // The flow's update reruns the copy if the settings changed in the meantime, so edits to
        // other settings are not lost, and only configurationUrl is replaced.
        settingsManager.settings.update { it.copy(proxy = it.proxy.copy(configurationUrl = url)) }
    }
}
