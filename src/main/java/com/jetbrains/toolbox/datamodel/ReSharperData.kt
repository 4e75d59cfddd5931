/*
 * Carries the argument lists for a first install, later installs and an uninstall, under
 * snake_case serialized names; none has a default, so decoding fails when any of them is missing.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSharperData(
    @SerialName("first_install_arguments") val firstInstallArgs : List<String>,
    @SerialName("subsequent_install_arguments") val subsequentInstallArgs : List<String>,
    @SerialName("uninstall_arguments") val uninstallArgs : List<String>,
)
