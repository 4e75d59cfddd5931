/*
 * Builds update and restart notifications for locally installed IDEs from application model
 * entries. getAvailableNotifications filters each entry, then adds one update notification per
 * installed item when the entry has a default update item. Otherwise it takes restart
 * notifications from getRestartNotification, whose enterprise payloads are looked up by the
 * lastModified of the parsed local address.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.NotificationPayload
import com.jetbrains.toolbox.datamodel.Update
import com.jetbrains.toolbox.enterprise.EnterpriseNotificationManager
import com.jetbrains.toolbox.intellij.IntellijAddressParser

class IdeNotificationsProvider(private val pendingActions: ApplicationPendingActions,
                               private val updateManager: UpdateManager,
                               private val enterpriseNotificationManager: EnterpriseNotificationManager,
                               private val intellijAddressParser: IntellijAddressParser = IntellijAddressParser) {
    fun getAvailableNotifications(localEntries: List<ApplicationManagerModelLocalEntry>): List<IdeNotification> {
        // If reading the update status throws, the update is treated as not running; while an
        // update runs, the result is empty.
        val isUpdateRunning = kotlin.runCatching { this.updateManager.status.value.updateRunning }.getOrDefault(false)

        return buildList {
            if (isUpdateRunning) return@buildList

            for (localEntry in localEntries) {
                val rootItem = localEntry.localItem
                // Detected items, entries without an IntelliJ platform, and items with a pending
                // action get no notifications.
                if (rootItem.isDetected) continue

                if (localEntry.rootItem.intelliJPlatform == null) { //we don't show notifications for non-JB IDEs
                    continue
                }
                if (this@IdeNotificationsProvider.pendingActions.isUnderProgress(rootItem) != null) continue

                val updateItem = localEntry.getDefaultUpdateItem()
                if (updateItem != null) {
                    for (installedItem in localEntry.installedItems) {
                        add(IdeUpdateAvailableNotification(installedItem, updateItem))
                    }
                } else {
                    addAll(this@IdeNotificationsProvider.getRestartNotification(localEntry))
                }
            }
        }
    }

    /**
     * Adds one notification per installed item other than the local item, each naming the local
     * item's build and version; its enterprise part is null when the address cannot be parsed.
     */
    private fun getRestartNotification(localEntry: ApplicationManagerModelLocalEntry) =
        buildList {
        val rootItem = localEntry.localItem
        val installedItemsNonRoot = localEntry.installedItems
        for (installedItem in installedItemsNonRoot) {
            if (installedItem == rootItem) continue
            val actual = rootItem.feedItem
            val update = Update(actual.build, actual.version)
            val payload = NotificationPayload(
                this@IdeNotificationsProvider.intellijAddressParser.parseIntelliJLocalAddress(installedItem)?.let {
                    this@IdeNotificationsProvider.enterpriseNotificationManager.getCurrentNotificationPayload(
                        it.lastModified, installedItem)
                },
                update)
            add(IdeRestartAvailableNotification(installedItem, actual, payload))
        }

        // The local item itself gets a restart offer only when its address parses and the
        // enterprise manager returns a payload, which then carries no Update.
        this@IdeNotificationsProvider.intellijAddressParser.parseIntelliJLocalAddress(rootItem)?.let {
            val payload = this@IdeNotificationsProvider.enterpriseNotificationManager.getCurrentNotificationPayload(
                it.lastModified, rootItem)
            if (payload != null) {
                add(IdeRestartAvailableNotification(rootItem, rootItem.feedItem, NotificationPayload(payload, null)))
            }
        }
    }

}
