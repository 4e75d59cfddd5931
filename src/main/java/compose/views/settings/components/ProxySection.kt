/*
 * Shows a collapsible proxy section holding an enable switch and, while the proxy is enabled, an
 * animated block of the remaining proxy options. Settings come from the settings manager's flow
 * and are read as Compose state, so every update through the flow recomposes the section. The type
 * that is shown is worked out once here and passed both to the switch's handler and to the content
 * below.
 */
package compose.views.settings.components

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType
import kotlinx.coroutines.flow.update
import com.jetbrains.toolbox.demo.LocalI18n
import com.jetbrains.toolbox.demo.LocalOsIntegration
import com.jetbrains.toolbox.demo.LocalSettingsManager

import compose.components.decorations.FadeInOut
import compose.components.decorations.defaultTween
import compose.components.form.BooleanPreference
import compose.components.form.CollapsibleSection
import compose.components.form.FormFields
import compose.components.form.formField

@OptIn(ExperimentalAnimationApi::class)
@Composable
fun ProxySection(
    onClick: () -> Unit,
    columnModifier: Modifier = Modifier,
    expanded: Boolean = false,
) {
    val settingsManager = LocalSettingsManager.current
    // The State object is kept as well as the delegated value, because ProxySectionContent
    // receives the state itself rather than a snapshot.
    val settingsState = settingsManager.settings.collectAsState()
    val settings by settingsState
    val osIntegration = LocalOsIntegration.current
    val i18n = LocalI18n.current

    // This map is rebuilt on each composition, and DISABLED has no entry in it, so callers must
    // supply a fallback label for it.
    val proxyTypeDescriptions = mapOf(
        ProxyType.SYSTEM to i18n.tr("Use system settings"),
        ProxyType.AUTOMATIC to i18n.tr("Automatic"),
        ProxyType.HTTP to i18n.tr("HTTP"),
        ProxyType.SOCKS to i18n.tr("SOCKS"),
    )
    CollapsibleSection(i18n.tr("Proxy"), expanded, onHeaderClick = onClick) {
        Column(
            columnModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // A stored DISABLED type is shown as SYSTEM. For example, if the stored type is
            // DISABLED, the radio group checks "Use system settings", and switching the proxy on
            // writes SYSTEM through enabledChanged.
            val proxyType = if (settings.proxy.type == ProxyType.DISABLED) ProxyType.SYSTEM else settings.proxy.type

            BooleanPreference(
                i18n.tr("Enabled"),
                settings.proxy.enabled,
                enabledChanged(settingsManager, proxyType),
                Modifier.formField(FormFields.Proxy).takeIf { !settings.proxy.enabled } ?: Modifier,
                Modifier.testTag("proxyIsEnabledToggle"),
            )

            // The option block expands and fades in when enabled becomes true, and shrinks and
            // fades out when it becomes false. All four animations use the same default tween.
            FadeInOut(
                settings.proxy.enabled,
                enter = expandVertically(defaultTween()) + fadeIn(defaultTween()),
                exit = shrinkVertically(defaultTween()) + fadeOut(defaultTween()),
                onAnimationEnd = EnsureVisible(this@CollapsibleSection),
            ) {
                ProxySectionContent(
                    settingsState,
                    proxyType,
                    proxyTypeDescriptions,
                    i18n,
                    this@CollapsibleSection,
                    settingsManager,
                    osIntegration,
                )
            }
        }
    }
}

/**
 * Stores the proxy switch together with the type shown, so turning the proxy on keeps the type the
 * user sees.
 */
private fun enabledChanged(settingsManager: SettingsManager, proxyType: ProxyType): (Boolean) -> Unit = { enabled ->
    settingsManager.settings.update { it.copy(proxy = it.proxy.copy(enabled = enabled, type = proxyType)) }
}
