/*
 * Serializable record pairing a remote file name with its size and checksum list.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AssertChecksum(
    val file: String,
    private val size: Long,
    override val checksums: List<RemoteChecksum>
) : RemoteSignatureItem {
    /**
     * Exposes the private serialized size as the download size, unchanged.
     */
    override val downloadSize: Long
        get() = size

    override fun toString(): String {
        return "AssertChecksum(file=$file, size=$size, checksums=$checksums)"
    }
}
