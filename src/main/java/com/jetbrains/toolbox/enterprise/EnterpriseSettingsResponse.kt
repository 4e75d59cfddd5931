/*
 * A kotlinx.serialization model of a settings response: a list of tools, each keyed by appType and
 * build, carrying VM options to add, plugin ids to disable or keep enabled, and plugins to
 * auto-install.
 */
package com.jetbrains.toolbox.enterprise

import kotlinx.serialization.Serializable

@Serializable
data class EnterpriseSettingsResponse(
    val tools: List<Tool>,
) {
    @Serializable
    data class Tool(
        val appType: String,
        val build: String,
        val vmOptions: VmOptions = VmOptions(),
        val disabledPlugins: DisabledPluginOptions = DisabledPluginOptions(),
        val enabledPlugins: EnabledPluginOptions = EnabledPluginOptions(),
    )

    @Serializable
    data class VmOptions(
        val vmOptionsToAdd: List<String> = emptyList(),
    )

    @Serializable
    data class DisabledPluginOptions(
        val disabledPluginIds: List<String> = emptyList(),
        val notDisabledPluginIds: List<String> = emptyList(),
    )

    @Serializable
    data class EnabledPluginOptions(
        val autoInstalledPlugins: List<PluginInstallData> = emptyList(),
    )

    @Serializable
    data class PluginInstallData(
        val url: String,
        val pluginId: String,
    )
}
