package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * Tracks the state of actions performed by application manager (installing, upgrading, etc.) and blocks the same
 * actions from being performed from both local and remote providers.
 * @param progressManager Factory of progress object
 */
class ApplicationPendingActions(private val progressManager: ProgressManager, override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO + LoggingCoroutineExceptionHandler) : CoroutineScope {
  /**
   * Emits each progress when it starts and when it is closed; with no replay buffer, a subscriber only
   * sees tasks started or closed after it began collecting.
   */
  private val myPendingProgress = MutableSharedFlow<ActionProgress>()
  val pendingProgress: SharedFlow<ActionProgress> = myPendingProgress.asSharedFlow()

  /**
   * Held for the whole of waitNoPendingActionsAndLockAll; while it is held, startTask refuses every
   * start but those of the block it runs.
   */
  private val myGlobalLock = Mutex()
  /**
   * Marks the coroutine of the block that holds [myGlobalLock], and the coroutines it starts.
   */
  private class GlobalLockHolder : AbstractCoroutineContextElement(GlobalLockHolder) {
    companion object : CoroutineContext.Key<GlobalLockHolder>
  }
  /**
   * Guards every read-modify of myPending; startTask and the cleanup coroutine both take it.
   */
  private val myPendingLock = Mutex()

  private val myPending = LinkedHashMap<String, ActionProgress>()

  /**
   * Wait for all in-progress operations to complete and perform [block] (which may invoke actions from [ApplicationPendingActions])
   * with no new actions being able to start.
   * This blocks both local and remote applications provider.
   */
  suspend fun waitNoPendingActionsAndLockAll(block: suspend () -> Unit) {
    myGlobalLock.withLock {
      // Polls once a second, so block starts up to a second after the last pending progress
      // closes.
      while (myPending.isNotEmpty())
        delay(1000)

      // Runs while the global lock is still held; only the block's own subscribe calls may start.
      withContext(GlobalLockHolder()) { block() }
    }
  }

  /**
   * Returns the [ActionProgress] which corresponds to the previous action started for [item], if any such action is still running,
   * null if the item is not busy with any task.
   */
  fun isUnderProgress(item: LocalFeedItem): ActionProgress? {
    // Reads the map without myPendingLock, so the answer may already be stale when the caller uses
    // it.
    return myPending[key(item)]
  }

  /**
   * Start a pending update-all task, returns the corresponding [ActionProgress] if the task
   * could be started; if it returns null, there is another conflicting task currently running.
   */
  suspend fun subscribeUpdateAll(progress: ActionProgress): ActionProgress? {
    // Uses a fixed key, so at most one update-all task can be pending at a time.
    return startTask("__UPDATE_ALL", progress)
  }

  /**
   * Start a pending task for the local installation [item] with message [message]
   * and progress type [type]; create the corresponding [ActionProgress] object.
   * If not null, the returned [ActionProgress] should be updated as the action
   * progresses, and must be closed when it's done.
   * If the method returns null, there is another conflicting task currently running.
   */
  suspend fun subscribe(item: LocalFeedItem, message: String, type: ActionProgress.ProgressType, cancelable: Boolean = true): ActionProgress? {
    Logger.debug("PendingActions start $message for ${item.installDir}")

    val progress = progressManager.createProgress(message, type, cancelable)
    /*
     * Either the progress was successfully subscribed,
     * and returned as not null: in this case ownership is passed to the caller,
     * which must close it when the task is done (or has failed);
     * or the progress was not subscribed: in this case we must close it.
     */
    return startTask(key(item), progress)
                          ?: run {
                            // Closes the unregistered progress here because no watcher coroutine
                            // was launched for it and the caller receives null.
                            progress.close()
                            null
                          }
  }

  /**
   * Start tracking a remote-action pending on the local installation [item].
   * If not null, the returned [ActionProgress] should be updated as the action
   * progresses, and must be closed when it's done.
   * If the method returns null, there is another conflicting task currently running.
   */
  suspend fun subscribe(item: LocalFeedItem, progress: ActionProgress): ActionProgress? {
    return startTask(key(item), progress)
  }

  /**
   * Start tracking a local-action pending on the remote installation [item], that will lead
   * to installing the new version [channel] of the item.
   * If not null, the returned [ActionProgress] should be updated as the action
   * progresses, and must be closed when it's done.
   * If the method returns null, there is another conflicting task currently running.
   */
  suspend fun subscribe(item: InstallItem, channel: LocalChannel, progress: ActionProgress): ActionProgress? {
    return startTask(key(item, channel), progress)
  }

  /**
   * Keyed by application type and channel, not install dir, so two installs of the same type on
   * the same channel collide.
   */
  private fun key(item: LocalFeedItem) = "local-" + item.feedItem.applicationType + "\$\$" + item.channelId
  /**
   * Same format as the local key, so a remote install into a channel conflicts with a local action
   * on that channel.
   */
  private fun key(item: InstallItem, newChannel: LocalChannel) = "local-" + item.remoteItem.applicationType + "\$\$" + newChannel.channelId

  /**
   * Starts a pending task for [taskId] by putting [progress] into pending map and create a coroutine
   * to watch [progress], so that when it is closed, the corresponding entry is removed from the pending map.
   */
  private suspend fun startTask(taskId: String, progress: ActionProgress): ActionProgress? =
    myPendingLock.withLock {
      when {
        // Checked before the collision test so that, while the global lock is held, every start but
        // the lock holder's is refused regardless of key.
        myGlobalLock.isLocked && currentCoroutineContext()[GlobalLockHolder] == null -> {
          Logger.warn("Global lock is held. No task is allowed to start")
          null
        }

        myPending.containsKey(taskId) -> {
          Logger.warn("startTask collision for key $taskId: ${myPending[taskId]?.state?.value?.title} is running (requester: ${progress.state.value.title})")
          null
        }

        else -> {
          /*
           * Once the given [progress] is closed, the key is removed from the map and the coroutine finishes
           */
          launch {
            /*
             * Remove the [taskId] entry not when the action finishes,
             * but when the corresponding [ActionProgress] is closed.
             */
            progress.state.takeWhile { !it.isClosed }
              .collect()
            // Removal takes the same lock as insertion, so a new task for the same key cannot
            // interleave with the cleanup.
            myPendingLock.withLock {
              myPending.remove(taskId)
            }
            // Emitted again once closed, so the collectors rebuild what showed it as pending.
            myPendingProgress.emit(progress)
          }

          // The map write happens under myPendingLock, which the launched watcher also needs
          // before removing, so removal always follows insertion even if progress closes
          // immediately.
          myPending[taskId] = progress
          // Suspends until every current subscriber has taken the value, all while myPendingLock
          // is held.
          myPendingProgress.emit(progress)
          progress
        }
      }
    }
}
