/*
 * Renders the proxy credentials block: a top-aligned column with the username input, then a
 * horizontal row holding the password field. Username edits go through ProxyUsernameChanged into
 * the settings manager's settings flow, while the shown username is read from the settings State.
 * The password's loaded flag and state are handed unchanged to ProxySectionPasswordField.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.layout.HorizontalZebra

import jewel.Input
import jewel.unit

import name.kropp.kotlinx.gettext.I18n
import kotlinx.coroutines.flow.update

/**
 * Stacks the proxy username input above a [HorizontalZebra] holding the password fields.
 */
internal class ProxySectionFieldContent(
    private val i18n: I18n,
    private val settings: State<SelfSettings>,
    private val settingsManager: SettingsManager,
    private val proxyPasswordIsLoaded: Boolean,
    private val proxyPasswordState: MutableState<String?>,
) {
    @Composable
    fun RowScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Input(
                value = settings.value.proxy.auth.username,
                onValueChange = ProxyUsernameChanged(settingsManager),
                label = i18n.tr("Username"),
            )
            HorizontalZebra(
                1.5.unit,
                verticalAlignment = Alignment.Bottom,
            ) {
                // A new field object is built on each recomposition and called at once with the
                // row's scope as its argument.
                ProxySectionPasswordField(
                    proxyPasswordIsLoaded = proxyPasswordIsLoaded,
                    i18n = i18n,
                    proxyPasswordState = proxyPasswordState,
                    settingsManager = settingsManager,
                )(this)
            }
        }
    }
}

/**
 * Stores the typed proxy username.
 */
private class ProxyUsernameChanged(private val settingsManager: SettingsManager) : (String) -> Unit {
    override fun invoke(username: String) {
        // The nested copies change only auth.username, and update applies the change to the latest
        // value, so other settings fields are kept.
        settingsManager.settings.update { it.copy(proxy = it.proxy.copy(auth = it.proxy.auth.copy(username = username))) }
    }
}
