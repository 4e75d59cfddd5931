package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "os" of a feed package or patch, named as the feed writes it.
 */
@Serializable
enum class RemoteOs {
    /**
     * The SerialName strings must match the feed's "os" values exactly.
     */
    @SerialName("windows") Windows,
    @SerialName("linux") Linux,
    @SerialName("mac") MacOs,
}
