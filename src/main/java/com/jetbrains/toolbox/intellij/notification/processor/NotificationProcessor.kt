/*
 * Routes each IDE notification by its kind to the restart or update processor, each on its own
 * coroutine in this class's scope. The SupervisorJob keeps one failed send from cancelling the
 * others or the scope itself. Dispatchers.IO carries the long waits for the IDE's answer.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.intellij.notification.IdeNotification
import com.jetbrains.toolbox.intellij.notification.IdeRestartAvailableNotification
import com.jetbrains.toolbox.intellij.notification.IdeUpdateAvailableNotification
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Hands each IDE notification to the processor of its kind; the returned job runs until the IDE
 * has answered and cancelling it withdraws the offer.
 */
class NotificationProcessor internal constructor(
    private val restartProcessor: IdeRestartNotificationProcessor,
    private val updateProcessor: IdeUpdateNotificationProcessor,
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
) : CoroutineScope {
    /**
     * Returns at once. The job ends when the processor returns, and a notification of any other
     * kind only logs a warning, so its job ends right away.
     */
    fun showNotification(notification: IdeNotification): Job = launch {
        when (notification) {
            is IdeRestartAvailableNotification -> restartProcessor.doSendNotificationAndWait(notification)
            is IdeUpdateAvailableNotification -> updateProcessor.doSendNotificationAndWait(notification)
            else -> Logger.warn("No processor for $notification")
        }
    }
}
