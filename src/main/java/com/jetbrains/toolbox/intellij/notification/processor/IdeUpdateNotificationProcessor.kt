/*
 * Offers an IDE update to the running IDE and, once the IDE accepts, logs a usage counter and
 * starts the update through the application manager. The remote item's build and version are sent
 * twice: as the notification's own fields and inside the payload's update. A missing response or
 * any status other than "accepted" stops the flow before anything is updated.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.datamodel.IntelliJApiNotification
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.intellij.notification.IdeUpdateAvailableNotification
import com.jetbrains.toolbox.manager.StatisticsManager
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class IdeUpdateNotificationProcessor(
    val applicationManager: ApplicationManager,
    val statisticsManager: StatisticsManager,
    private val ideResponseManager: IdeResponseManager
){
    suspend fun doSendNotificationAndWait(notification: IdeUpdateAvailableNotification) {
        val buildItem = notification.update.remoteItem
        val ideItem = notification.ideItem
        // Unlike the restart flow, no payload check is made, because the update field is always
        // filled here.
        val response = ideResponseManager.postNotificationToIntelliJServer(
            ideItem,
            "update-notification",
            IntelliJApiNotification(buildItem.build, buildItem.version, NotificationPayload(
                update = Update(build = buildItem.build, version = buildItem.version)))
        ) ?: return

        if (response.status != "accepted") {
            Logger.info("Update of ${ideItem.applicationType} ${ideItem.channelId} declined from IDE")
            return
        }

        // The update runs in a launched coroutine, so this suspend function returns right after
        // the IDE's answer.
        applicationManager.launch {
            val channelId = ideItem.channelId
            val applicationType = ideItem.applicationType

            statisticsManager.logger.logVararg(Fus.Counters.IdeIntegration.notification) {
                action = "update"
                tool = applicationType
                // The counter records the installed build as the source and the remote build as
                // the target.
                from = ideItem.build
                to = buildItem.build
            }
            Logger.info("Starting update of $applicationType $channelId after confirmation from IDE")
            applicationManager.updateApplication(applicationType, channelId)
        }
    }
}
