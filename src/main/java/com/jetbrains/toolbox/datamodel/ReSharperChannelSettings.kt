/*
 * Holds an optional hive and active build, serialized with the key active_build for the build;
 * either field may be absent and then stays null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSharperChannelSettings (val hive : String? = null, @SerialName("active_build") val activeBuild : String? = null)
