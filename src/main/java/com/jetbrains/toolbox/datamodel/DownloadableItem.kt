/*
 * Extends the remote-signature item contract with a download URL and an optional authenticator.
 */
package com.jetbrains.toolbox.datamodel

interface DownloadableItem : RemoteSignatureItem {
    val downloadUrl: String
    val auth: Authenticator?
}
