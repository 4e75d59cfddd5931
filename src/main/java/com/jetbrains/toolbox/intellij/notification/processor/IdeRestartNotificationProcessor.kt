/*
 * Offers an IDE a restart through the IDE's own notification endpoint and, if the IDE accepts,
 * records a usage counter, waits for the IDE's reported process to end and then launches the IDE
 * again. The payload is checked first, so a notification with no update, no plugin changes and no
 * VM option change is dropped before any request is made. A missing response or a declined one
 * ends the flow with at most a log line. The wait and relaunch run in a coroutine launched on the
 * application manager, so the suspend call returns once the IDE has answered.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.intellij.notification.IdeRestartAvailableNotification
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IdeRestartNotificationProcessor(
    val applicationManager: ApplicationManager,
    val statisticsManager: StatisticsManager,
    private val ideResponseManager: IdeResponseManager,
    private val processes: Processes = Processes,
){
    suspend fun doSendNotificationAndWait(notification: IdeRestartAvailableNotification) {
        val ideItem = notification.ideItem
        // A null here means the payload failed validation, so nothing is posted to the IDE.
        val notificationPayload = getRestartNotification(notification) ?: return

        val response = ideResponseManager.postNotificationToIntelliJServer(
            ideItem,
            "restart-notification",
            notificationPayload
        ) ?: return

        // The status must be exactly "accepted"; any other value, including a different case,
        // counts as a decline.
        if (response.status != "accepted") {
            Logger.info("Restart of ${ideItem.applicationType} ${ideItem.channelId} declined from IDE")
            return
        }

        // Launched on the application manager, so the caller does not wait for the IDE to exit.
        applicationManager.launch {
            statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
                action = "restart"
                tool = ideItem.applicationType
                from = ideItem.build
                to = notification.actual.build
            }

            Logger.info("Waiting for ${response.pid} to exit and restarting ${ideItem.applicationType} ${ideItem.channelId}")
            // The pid comes from the IDE's own response, and the wait is bounded by the 10_000
            // limit before activation follows.
            processes.waitForPid(Pid(response.pid), 10_000, false)
            applicationManager.activateApplication(ideItem.applicationType, ideItem.channelId, null)
        }
    }


    private fun getRestartNotification(notification: IdeRestartAvailableNotification): IntelliJApiNotification? {
        val buildInfo = notification.actual
        val payload = notification.payload
        if (!isValidPayload(payload)) {
            Logger.warn("Invalid payload was provided: $payload, notification will not be send")
            return null
        }
        // Without an update, the change comes only from plugins or VM options, so a fixed label
        // replaces the build number.
        val build = if (payload.update != null) buildInfo.build else "Toolbox Enterprise"

        return IntelliJApiNotification(build, buildInfo.version, payload)
    }

    private fun isValidPayload(payload: NotificationPayload): Boolean {
        if (payload.update != null) {
            return true
        }
        // With update null, at least one of these must hold; for example, empty plugin lists and a
        // null vmOptionsChanged give false.
        return payload.installedPlugins.isNotEmpty() || payload.disabledPlugins
            .isNotEmpty() || payload.vmOptionsChanged != null
    }
}
