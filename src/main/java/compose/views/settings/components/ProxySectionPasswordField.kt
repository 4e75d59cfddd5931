/*
 * Renders a masked password input for the proxy. A loader fades in over it while the stored
 * password is still loading. Each edit is written both to SettingsManager.proxyPassword and to the
 * local MutableState that supplies the input's value.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.jetbrains.toolbox.SettingsManager
import compose.components.Loader
import compose.components.decorations.FadeInOut
import compose.components.layout.HorizontalZebraScope
import jewel.Input
import name.kropp.kotlinx.gettext.I18n

internal class ProxySectionPasswordField(
    private val proxyPasswordIsLoaded: Boolean,
    private val i18n: I18n,
    private val proxyPasswordState: MutableState<String?>,
    private val settingsManager: SettingsManager,
) : @Composable (HorizontalZebraScope) -> Unit {
    @Composable
    override fun invoke(scope: HorizontalZebraScope) {
        // Keying on proxyPasswordIsLoaded throws away this block's remembered state when loading
        // finishes, so the input is created again once the password has been loaded.
        key(proxyPasswordIsLoaded) {
            Input(
                value = proxyPasswordState.value ?: "",
                label = i18n.tr("Password"),
                onValueChange = { password ->
                    settingsManager.proxyPassword = password
                    proxyPasswordState.value = password
                },
                visualTransformation = PasswordVisualTransformation(),
            )

            // The loader shows only while proxyPasswordIsLoaded is false. Until then, a null
            // password state shows an empty field.
            FadeInOut(visible = !proxyPasswordIsLoaded) {
                Loader()
            }
        }
    }
}
