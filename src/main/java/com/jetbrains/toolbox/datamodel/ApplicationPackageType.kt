/*
 * Lists the package formats, each with the string kotlinx.serialization uses for it, such as
 * "tar.gz" for TarGz and "app_image" for AppImage.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The data format in which a package is available
 */
@Serializable
enum class ApplicationPackageType {
    @SerialName("dmg")
    Dmg,

    @SerialName("run")
    Run,

    @SerialName("copy")
    Copy,

    @SerialName("zip")
    Zip,

    @SerialName("tar.gz")
    TarGz,

    @SerialName("nsis")
    Nsis,

    @SerialName("electron_builder_nsis")
    ElectronBuilderNsis,

    @SerialName("app_image")
    AppImage,

    /**
     * With no SerialName, this constant is serialized under its own name, Unknown.
     */
    Unknown
}
