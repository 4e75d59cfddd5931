/*
 * Lists every proxy type except DISABLED as a radio group inside a row. Picking an option writes
 * only that type into the settings flow.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.datamodel.ProxyType

import jewel.RadioButtonGroup
import jewel.RadioItem

import name.kropp.kotlinx.gettext.I18n
import kotlinx.coroutines.flow.update

@Composable
fun RowScope.ProxyTypeOptions(
    proxyType: ProxyType,
    proxyTypeDescriptions: Map<ProxyType, String>,
    i18n: I18n,
    settingsManager: SettingsManager,
) {
    // Options follow the enum's declaration order.
    val items = ProxyType.values().filter { it != ProxyType.DISABLED }
        .map {
            // A type with no entry in the map falls back to the translated "Disabled" label.
            RadioItem(proxyTypeDescriptions.getOrDefault(it, i18n.tr("Disabled")), it)
        }

    // The checked item comes from the caller, not from the settings.
    RadioButtonGroup(
        items,
        proxyType,
        onCheckedChange = proxyTypeSelected(settingsManager),
    )
}

/**
 * Stores the chosen proxy type.
 */
private fun proxyTypeSelected(settingsManager: SettingsManager): (ProxyType) -> Unit = { type ->
    settingsManager.settings.update { it.copy(proxy = it.proxy.copy(type = type)) }
}
