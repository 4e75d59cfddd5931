/*
 * Models per-tool settings as JSON via kotlinx.serialization, renaming some keys to snake_case.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Absent keys take defaults: customNames gets a fresh CustomNamesModel, other sections stay null.
 */
@Serializable
data class ToolSettingsModel(
    @SerialName("intellij_platform")
    var intellij: IntelliJModel? = null,
    var resharper: JsonObject? = null,
    @SerialName("custom_names")
    var customNames: CustomNamesModel = CustomNamesModel(),
    @SerialName("shell_scripts")
    var shellScripts: ShellScriptsModel? = null
)
