/*
 * Holds one channel's user and enterprise settings as a kotlinx.serialization data class, with
 * most keys renamed to snake_case through SerialName. Its toString encodes the whole object with
 * the shared SelfSettings.stringer format.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves any key out. The deprecated
 * activeApplication keeps a hyphenated key, unlike the others.
 */
@Serializable
data class ChannelSettings(
    var filter: UpdateFilter = UpdateFilter(),

    // Do not update by default
    @SerialName(value = "install_automatically")
    var installAutomatically: Boolean = false,

    @SerialName(value = "custom_name")
    val customName: String? = null, // Custom name by user

    @SerialName(value = "shell_script_name")
    val shellScript: String? = null, // Shell execution script by user

    @SerialName(value = "run_as_administrator")
    val runAsAdmin: Boolean = false,

    val ordering: List<ChannelItemOrdering> = mutableListOf(),

    @SerialName(value = "after_install")
    val afterInstallStepSettings: MutableMap<String, AdditionalStepSettings> = mutableMapOf(),

    @SerialName(value = "before_uninstall")
    val beforeUninstallStepSettings: MutableMap<String, AdditionalStepSettings> = mutableMapOf(),

    var resharper: ReSharperChannelSettings? = null,

    @SerialName(value = "installed_via_link")
    var installedViaLink: Boolean = false,

    @SerialName(value = "enterprise_vmoptions")
    var enterpriseVmOptions: List<String>? = null,

    @SerialName(value = "enterprise_disabled_plugin_ids")
    var enterpriseDisabledPluginIds: List<String>? = null,

    @SerialName(value = "enterprise_not_disabled_plugin_ids")
    var enterpriseNotDisabledPluginIds: List<String>? = null,

    @SerialName(value = "localization_plugin_filename")
    var localizationPluginFileName: String? = null,

    @SerialName(value = "enterprise_installed_plugins")
    var enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),

    @Deprecated(message = "Use history tracker")
    @SerialName(value = "active-application")
    val activeApplication: ActiveApplicationSettings? = null
) {
    // Uses the generated serializer() for this class, so every field is included in the output,
    // nulls and deprecated fields as well.
    override fun toString(): String {
        // Each call runs a full encode, so this costs more than the default data class toString.
        return SelfSettings.stringer.encodeToString(serializer(), this)
    }
}
