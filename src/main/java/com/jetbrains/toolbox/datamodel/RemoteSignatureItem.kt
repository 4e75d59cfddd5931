package com.jetbrains.toolbox.datamodel

/**
 * What a downloaded file is checked against: its expected size and checksums.
 */
interface RemoteSignatureItem {
    /**
     * Can be empty. RemotePatchItem defaults to none when the feed lists none.
     */
    val checksums: List<RemoteChecksum>
    val downloadSize: Long
}
