package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import jewel.Input
import name.kropp.kotlinx.gettext.I18n

/**
 * Single input for the proxy configuration URL, read from the current settings snapshot on each
 * recomposition.
 */
internal class ProxySectionConfigUrlField(
    private val i18n: I18n,
    private val settingsState: State<SelfSettings>,
    private val settingsManager: SettingsManager,
) : Function1<AnimatedVisibilityScope, Unit> {
    @Composable
    override operator fun invoke(scope: AnimatedVisibilityScope) {
        // Edits go through the change handler, which receives the settings manager rather than the
        // state, so the shown text follows the settings flow and not local state.
        Field(
            content = {
                Input(
                    text = currentSettings(settingsState).proxy.configurationUrl,
                    label = i18n.tr("Configuration URL"),
                    onValueChange = ProxySectionUrlChangeHandler(settingsManager),
                )
            },
        )
    }
}
