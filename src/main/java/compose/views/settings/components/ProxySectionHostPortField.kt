/*
 * Renders one form row for the proxy address, with a host input and a port input sharing the row's
 * width by weight. Both inputs show values from the settings State and save each edit by copying
 * the proxy settings inside SettingsManager's settings flow. The host is saved through a separate
 * handler class, while the port text is parsed inline.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings
import compose.components.form.Field
import jewel.Input
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n

/**
 * Row with a host input (weight 0.75) and a port input (weight 0.20),
 * separated by a 0.05 spacer.
 *
 * Port=0 means "no port configured" and is shown as an empty field.
 */
internal class ProxySectionHostPortField(
    private val i18n: I18n,
    private val settingsState: State<SelfSettings>,
    private val settingsManager: SettingsManager,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Port text that does not parse as an Int, such as "", "80a" or a number beyond Int range,
        // is stored as 0, and the field then shows it as empty. Typing "8080" stores 8080.
        Field(
            input = {
                Input(
                    value = settingsState.value.proxy.host,
                    modifier = Modifier.weight(0.75f),
                    label = i18n.tr("Address"),
                    onValueChange = ProxySectionHostChangeHandler(settingsManager),
                )

                Spacer(modifier = Modifier.weight(0.05f))

                val textValue =
                    if (settingsState.value.proxy.port == 0) "" else "${settingsState.value.proxy.port}"

                Input(
                    value = textValue,
                    modifier = Modifier.weight(0.20f),
                    label = i18n.tr("Port"),
                    onValueChange = { newPort ->
                        settingsManager.settings.update { prev ->
                            prev.copy(proxy = prev.proxy.copy(port = newPort.toIntOrNull() ?: 0))
                        }
                    },
                )
            },
        )
    }
}

/**
 * Stores the typed proxy host.
 */
private class ProxySectionHostChangeHandler(private val settingsManager: SettingsManager) : (String) -> Unit {
    override fun invoke(host: String) {
        // The host is stored exactly as typed, with no trimming or validation, and the copy keeps
        // every other proxy field.
        settingsManager.settings.update { it.copy(proxy = it.proxy.copy(host = host)) }
    }
}
