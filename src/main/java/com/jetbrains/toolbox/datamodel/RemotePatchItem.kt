package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A feed patch that turns an installed build [buildFrom] of [applicationType] into [buildTo].
 * The patch file is downloaded from [url] and applied by running [command].
 */
@Serializable
data class RemotePatchItem(
    @SerialName("id") val applicationType: String,
    val os: RemoteOs,
    val type: String,
    @SerialName("build_from") val buildFrom: String,
    @SerialName("build_to") val buildTo: String,
    val url: String,
    val size: Long,
    override val checksums: List<RemoteChecksum> = emptyList(),
    override val auth: Authenticator? = null,
    val command: List<String> = emptyList(),
    val asserts: PatchAsserts? = null,
) : DownloadableItem {
    override val downloadUrl: String
        get() = url

    override val downloadSize: Long
        get() = size

    /**
     * Decoding accepts empty strings, so this rejects a patch that names no type, builds or URL.
     * os, size and command are not checked here.
     */
    fun isValid(): Boolean = applicationType.isNotEmpty() && buildFrom.isNotEmpty() && buildTo.isNotEmpty() && url.isNotEmpty()
}
