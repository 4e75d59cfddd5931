/*
 * Renders the proxy settings section: a proxy type selector, then at most one type-specific field,
 * then a credentials field. The type-specific fields sit in one size-animated box and fade in or
 * out based on the enabled flag and the selected type. Each fade reports its end to the
 * collapsible column so it can update its height. The password is kept in remembered state where
 * null means not yet loaded, and a one-time effect starts loading it only in that case.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType
import com.jetbrains.toolbox.datamodel.SelfSettings

import compose.components.decorations.FastFadeInOut
import compose.components.decorations.fastTween
import compose.components.form.Field
import compose.components.form.FormFields
import compose.components.form.ChildFieldPaddings
import compose.components.form.DefaultFieldPaddings
import compose.components.form.formField
import compose.components.layout.CollapsibleColumnScope

import name.kropp.kotlinx.gettext.I18n

@Composable
fun AnimatedVisibilityScope.ProxySectionContent(
    settingsState: State<SelfSettings>,
    proxyType: ProxyType,
    proxyTypeDescriptions: Map<ProxyType, String>,
    i18n: I18n,
    collapsibleColumnScope: CollapsibleColumnScope,
    settingsManager: SettingsManager,
    osIntegration: OSIntegrationManager,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The form-field modifier is applied only while the proxy is enabled; when disabled the
        // selector gets a plain Modifier.
        Field(
            if (settingsState.value.proxy.enabled) Modifier.formField(FormFields.Proxy) else Modifier,
            paddings = ChildFieldPaddings,
            input = {
                ProxyTypeOptions(
                    proxyType,
                    proxyTypeDescriptions,
                    i18n,
                    settingsManager
                )
            }
        )
        // The box animates its size with the fast tween as fields appear and vanish, and
        // propagateMinConstraints is false so children keep their own minimum size.
        Box(Modifier.animateContentSize(fastTween()), propagateMinConstraints = false) {
            // The three visibility conditions exclude each other, so at most one field shows: with
            // the proxy enabled and type SYSTEM only this field is visible, and with the proxy
            // disabled none are.
            FastFadeInOut(
                settingsState.value.proxy.enabled && proxyType == ProxyType.SYSTEM,
                onAnimationEnd = { collapsibleColumnScope.updateHeight() },
                content = { ProxySectionPaddedField(
                    i18n,
                    osIntegration
                )(this) }
            )
            FastFadeInOut(
                settingsState.value.proxy.enabled && proxyType == ProxyType.AUTOMATIC,
                onAnimationEnd = { collapsibleColumnScope.updateHeight() },
                content = { ProxySectionConfigUrlField(
                    i18n,
                    settingsState,
                    settingsManager
                )(this) }
            )
            // HTTP and SOCKS share the same host and port field.
            FastFadeInOut(
                settingsState.value.proxy.enabled && (proxyType == ProxyType.HTTP || proxyType == ProxyType.SOCKS),
                onAnimationEnd = { collapsibleColumnScope.updateHeight() },
                content = { ProxySectionHostPortField(
                    i18n,
                    settingsState,
                    settingsManager
                )(this) }
            )
        }
        // Without a username there is no stored password to load
        val proxyPasswordState = remember {
            // Here null means the password has not been loaded yet, while an empty string counts
            // as already loaded.
            mutableStateOf<String?>(
                if (settingsState.value.proxy.auth.username.isEmpty()) "" else null
            )
        }
        // This flag goes to the credentials content and also decides whether the effect below
        // starts a reload.
        val proxyPasswordIsLoaded = proxyPasswordState.value != null

        // Start and end paddings are always resolved for left-to-right, whatever the actual layout
        // direction is.
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = DefaultFieldPaddings.calculateTopPadding() * 2, // Weird padding just for this
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = DefaultFieldPaddings.calculateBottomPadding()
            ),
            label = { ProxySectionCredentialsLabel(i18n)(this) },
            input = {
                with(ProxySectionFieldContent(
                    i18n,
                    settingsState,
                    settingsManager,
                    proxyPasswordIsLoaded,
                    proxyPasswordState
                )) { Content() }
            }
        )
        // Because the key is Unit, this effect runs once per entry into composition and does not
        // restart on recomposition, so it reads the flag as it was on the first composition.
        LaunchedEffect(Unit) {
            if (!proxyPasswordIsLoaded) {
                // The reloader gets the settings manager and the same password state that the
                // credentials field reads.
                ProxyPasswordReloader(settingsManager, proxyPasswordState)()
            }
        }
    }
}
