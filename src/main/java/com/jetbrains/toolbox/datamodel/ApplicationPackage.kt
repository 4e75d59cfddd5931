/*
 * Holds the serializable definition of how one application package for a remote OS is downloaded,
 * checked, unpacked and launched. The later fields have defaults, so JSON lacking those keys
 * decodes to empty lists, zero, true or null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Describes the definitions for an application (mainly the way it's downloaded/installed and executed).
 */
@Serializable
data class ApplicationPackage(
    private val os: RemoteOs,
    val type: ApplicationPackageType,
    val url: String,
    val size: Long,
    val auth: Authenticator? = null,
    val checksums: List<RemoteChecksum> = emptyList(),
    @SerialName("strip_directories")
    val stripDirectories: Int = 0,
    val command: String = "",
    val arguments: List<String> = emptyList(),
    val requirements: JsonObject? = null,
    @SerialName("scan-for-app")
    val lookingAppUnderInstallDir: Boolean = true,
    @SerialName("desktop_file_additional_entries")
    val osLinksPostfixes: JsonObject? = null

) {
    /**
     * A package is valid whenever its type is anything other than Unknown; url, size and checksums
     * are not checked.
     */
    val isValid: Boolean
        get() {
            return type != ApplicationPackageType.Unknown
        }

    fun toJson(): JsonElement {
        // Encodes through the shared SelfSettings.parser, so that parser's configuration shapes
        // the output, which also carries the private os field.
        return SelfSettings.parser.encodeToJsonElement(this)
    }
}
