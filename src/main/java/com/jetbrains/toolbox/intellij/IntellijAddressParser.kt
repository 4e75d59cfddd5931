/*
 * Reads an IDE channel's VM options to find a notification token and a port file, then reads the
 * port from that file and builds a loopback base URL. Any missing, blank, unreadable or
 * out-of-range value yields null instead of an exception.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.IntelliJSettings
import com.jetbrains.toolbox.LocalFeedItem
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.text.Charsets

object IntellijAddressParser {
    fun parseIntelliJLocalAddress(localItem: LocalFeedItem): IntelliJLocalAddressInfo? {
        //try to get token and port. if it fails, this item has no plugins to proxy
        val itemVmOptions = localItem.takeIf { it.feedItem.intelliJPlatform != null }?.let {
            runCatching { IntelliJSettings.getChannelVmOptions(localItem) }.getOrNull()
        }

        val token = itemVmOptions?.getSystemProperty("toolbox.notification.token")?.takeIf { it.isNotBlank() } ?: return null
        val portFile = itemVmOptions.getSystemProperty("toolbox.notification.portFile")?.takeIf { it.isNotBlank() } ?: return null
        val portFilePath = Path.of(portFile)
        val port = runCatching {
            val port = Files.readString(portFilePath, Charsets.UTF_8).trim().toInt()
            if (port !in 100..65535) {
                return null
            }
            port
        }.getOrNull() ?: return null

        val targetUrl = "http://127.0.0.1:$port"

        val lastModified = Instant.ofEpochMilli(portFilePath.toFile().lastModified())

        return IntelliJLocalAddressInfo(targetUrl, token, lastModified)
    }

    data class IntelliJLocalAddressInfo(val baseUrl: String, val token: String, val lastModified: Instant)
}
