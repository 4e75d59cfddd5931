package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.LocalFeedItem
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.IntelliJApiUpdateNotificationResponse
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.intellij.IntellijAddressParser
import org.tinylog.kotlin.Logger

/**
 * Sends a notification to the running IDE of an installed build, at the address and with the token
 * the IDE publishes through its VM options, and reads the IDE's answer.
 */
internal class IdeResponseManager(
    private val connector: IdeConnector,
    private val addressParser: IntellijAddressParser,
) {
    /**
     * @return the IDE's answer, or null when the IDE isn't running or doesn't answer
     */
    suspend fun postNotificationToIntelliJServer(
        item: LocalFeedItem,
        endpoint: String,
        notification: IntelliJApiNotification,
    ): IntelliJApiUpdateNotificationResponse? {
        // Without a published address the IDE is treated as not running, and nothing is sent.
        val address = addressParser.parseIntelliJLocalAddress(item) ?: return null
        // The endpoint is appended after one slash, so base B and endpoint e give B/e.
        val url = "${address.baseUrl}/$endpoint"
        Logger.info("Sending $endpoint to ${item.applicationType} ${item.channelId} at $url")
        val answer = connector.postJson(url, address.token, jsonx.encodeToString(IntelliJApiNotification.serializer(), notification))
            ?: return null
        return try {
            jsonx.decodeFromString(IntelliJApiUpdateNotificationResponse.serializer(), answer)
        } catch (e: Exception) {
            // The raw answer is logged to show what the IDE actually sent.
            Logger.warn(e, "Unexpected answer to $endpoint from $url: $answer")
            null
        }
    }
}
