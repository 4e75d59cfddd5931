/*
 * Holds a product's platform settings, decoded by kotlinx.serialization from snake_case keys;
 * every field has a default, so absent keys become empty strings, lists or maps, or null. The four
 * default directory properties expand environment variables in the matching entry of
 * defaultConfigDirectories and wrap the result in a File, and getDefaultDirectory picks one of
 * them by property key.
 */
package com.jetbrains.toolbox.datamodel

import com.jetbrains.toolbox.expandEnvironmentVariables
import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJPlatformData(
    @SerialName("product_code")
    val productCode: String = "",
    private val vmoptions: String = "",
    @SerialName("vmoptions_content")
    val vmoptionsContent: String = "",
    @SerialName("user_vmoptions_path")
    val userVmOptions: String = "",
    @SerialName("incompatible_vmoptions")
    val incompatibleVmoptions: List<String> = emptyList(),
    @SerialName("default_xmx")
    val defaultXmx: String = "",
    @SerialName("startup_wm_class")
    val startupWmClass: String? = null,
    @SerialName("shell_script_name")
    val shellScriptName: String? = null,
    val config: List<IntelliJConfiguration> = emptyList(),
    @SerialName("default_config_directories")
    val defaultConfigDirectories: DefaultConfigDirectories = DefaultConfigDirectories(),
    @SerialName("directory_patterns")
    val directoryPatterns: List<String> = emptyList(),
    @SerialName("java_path")
    val javaPath: String = "",
    @SerialName("toolbox_authenticated_plugins_url")
    val toolboxAuthenticatedPluginsUrl: IntelliJAuthenticatedPluginsRepoInfo? = null,
    @SerialName("localization_plugins")
    val localizationPlugins: Map<String, LocalizationPluginInfo> = emptyMap(),
) {
    /**
     * A getter rather than a stored value, so expansion runs again on every read and follows the
     * current environment.
     */
    val defaultSystemDirectory: File
        get() = File(defaultConfigDirectories.system.expandEnvironmentVariables())

    val defaultConfigDirectory: File
        get() = File(defaultConfigDirectories.config.expandEnvironmentVariables())

    val defaultPluginsDirectory: File
        get() = File(defaultConfigDirectories.plugins.expandEnvironmentVariables())

    val defaultLogsDirectory: File
        get() = File(defaultConfigDirectories.logs.expandEnvironmentVariables())

    fun getDefaultDirectory(name: String): File {
        // Matching is exact and case-sensitive; any other key, such as "idea.home.path", yields
        // File("") instead of null, so callers must treat an empty path as no match.
        return when (name) {
            "idea.plugins.path" -> defaultPluginsDirectory
            "idea.system.path" -> defaultSystemDirectory
            "idea.log.path" -> defaultLogsDirectory
            "idea.config.path" -> defaultConfigDirectory
            else -> File("")
        }
    }
}
