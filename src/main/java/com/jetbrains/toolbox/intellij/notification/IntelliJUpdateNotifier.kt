/*
 * Keeps the set of shown IDE notifications in step with what IdeNotificationsProvider reports.
 * Changes in update status, the application model or pending progress are merged, debounced, and
 * then trigger a refresh that runs under a mutex. Each refresh compares the provider's list
 * against a map from state key to the notification and the job that shows it. It then cancels jobs
 * for notifications that are gone or changed and starts jobs for new ones.
 */
package com.jetbrains.toolbox.intellij.notification

import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.intellij.notification.processor.NotificationProcessor
import com.jetbrains.toolbox.util.namedThreadPool
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import org.tinylog.kotlin.Logger

/**
 * Watches the update status, the application model and pending actions, and shows IDE notifications
 * for the entries reported by [IdeNotificationsProvider].
 */
class IntelliJUpdateNotifier(
    private val modelHolder: ApplicationManagerModelHolder,
    private val pendingActions: ApplicationPendingActions,
    private val updateManager: UpdateManager,
    private val ideNotificationsProvider: IdeNotificationsProvider,
    private val notificationProcessor: NotificationProcessor,
    private val pool: ThreadPoolExecutor = namedThreadPool("IDE Notificator", Int.MAX_VALUE, 3),
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("IDE Notifications") + pool.asCoroutineDispatcher()
) : CoroutineScope {

    /**
     * Makes updateNotifications calls run one at a time, so two refreshes never edit
     * notificationsState together.
     */
    private val lock = Mutex()

    init {
        // The hook is created unstarted so the runtime can start it at exit; each step is wrapped
        // in runCatching so a failure cancelling the scope still lets the pool shut down.
        Runtime.getRuntime().addShutdownHook(thread(start = false, isDaemon = true, name = "IDE Notifications Shutdown") {
            runCatching { cancel() }
            runCatching { pool.shutdown() }
        })

        launch {
            // Any change in update status, model or pending progress triggers a (debounced) refresh
            merge(updateManager.status, modelHolder.model, pendingActions.pendingProgress)
                .debounce(700)
                .collect {
                    // The current model is read here rather than the emitted value, because the
                    // merged flows carry different types.
                    updateNotifications(modelHolder.model.value.localEntries)
                }
        }
    }


    private val notificationsState = ConcurrentHashMap<String, IdeNotificationState>()
    private suspend fun updateNotifications(localEntries: List<ApplicationManagerModelLocalEntry>) {
        lock.withLock {
            // Iterating a copy keeps the removals below from changing the loop's source.
            val oldState = notificationsState.toMap()
            val newEntries = ideNotificationsProvider.getAvailableNotifications(localEntries).associateBy { it.stateKey }

            Logger.info {
                """
                New notifications list has ${newEntries.size} entries:
                 ${newEntries.entries.joinToString("\n\n") { it.value.toString() }}
                """.trimIndent()
            }

            // Finished jobs are forgotten, so a finished notification that the provider still
            // reports is shown again by the loop below.
            oldState
                .filter { (_, info) -> info.job.isCompleted }
                .forEach { (key, _) -> notificationsState.remove(key) }

            // cancelAndJoin waits until the old notification's job has ended before its key is
            // dropped.
            oldState
                .filter { !newEntries.containsKey(it.key) }
                .forEach { (key, info) ->
                    info.job.cancelAndJoin()
                    notificationsState.remove(key)
                }

            newEntries.forEach { (key, notification) ->
                val oldJob = notificationsState[key]
                // An entry equal by == to the one already shown keeps its running job.
                if (oldJob?.notification == notification) return@forEach

                oldJob?.let {
                    oldJob.job.cancelAndJoin()
                }

                val newJob = notificationProcessor.showNotification(notification)
                notificationsState[key] = IdeNotificationState(notification, newJob)
            }
        }
    }

    /**
     * The notification is stored next to its job so the next refresh can detect a change.
     */
    private data class IdeNotificationState(
        val notification: IdeNotification,
        val job: Job
    )
}
