/*
 * Mutable serializable network settings: a download timeout defaulting to 0 and optional keystore
 * settings defaulting to null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NetworkSettings(
    @SerialName("download_timeout") var timeout: Long = 0,
    var keystore: KeystoreSettings? = null
)
