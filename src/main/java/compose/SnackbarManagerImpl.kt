/*
 * Shows snackbars through a Compose SnackbarHostState and drops duplicates. A mutex guards two
 * shared collections: the IDs now queued or showing, and the close times of competing snackbars.
 * showSnackbar registers the ID under the lock, polls until connect supplies a host state, and
 * retries the display. A non-cancellable block then records the close time and frees the ID.
 * Results other than NoAction that carry a notification type are logged to statistics.
 */
package compose

import androidx.compose.material.SnackbarHostState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class SnackbarManagerImpl(val statisticsManager: StatisticsManager) : SnackbarManager {
  companion object {
    private val ignoreCompetingSnackbarDuration: Duration = Duration.ofMillis(3000)
  }

  private val mutex = Mutex()
  private val snackbarIds = mutableSetOf<String>()
  private val competingSnackbarIdsToCloseTimes = mutableMapOf<String, Instant>()

  internal var connectedState: SnackbarHostState? = null

  fun connect(snackbarHostState: SnackbarHostState) {
    connectedState = snackbarHostState
  }

  override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
    mutex.withLock {
      if (info.id in snackbarIds) {
        Logger.debug("Snackbar with ID=${info.id} is already queued, ignoring the duplicate")
        return SnackbarResult.NoAction
      }

      // A competing snackbar that closed at 10:00:00.000 is ignored up to and including
      // 10:00:03.000, because its close time plus 3000 ms must still be at or after now.
      if (info.competing &&
        info.id in competingSnackbarIdsToCloseTimes &&
        competingSnackbarIdsToCloseTimes.getValue(info.id).plus(ignoreCompetingSnackbarDuration) >= Instant.now()
      ) {
        Logger.debug("Snackbar with ID=${info.id} has just been shown, ignoring the duplicate")
        return SnackbarResult.NoAction
      }

      snackbarIds.add(info.id)
    }

    // Wait until a host state has been connected
    while (connectedState == null) {
      delay(100)
    }

    return try {
      retry(times = 10, delay = 500) {
        connectedState!!.showSnackbar(
          message = info.legacyMessage,
          actionLabel = info.legacyActionLabel,
          duration = info.duration.normalize(),
        )
      }.normalize()
    }
    finally {
      // NonCancellable lets this cleanup take the lock even when the caller was cancelled, so the
      // ID is always removed and later snackbars with that ID are not ignored forever.
      withContext(NonCancellable) { mutex.withLock {
        Logger.debug("Closing a snackbar with ID=${info.id}")
        if (info.competing) {
          competingSnackbarIdsToCloseTimes[info.id] = Instant.now()
        }
        snackbarIds.remove(info.id)
      } }
    }.also { result ->
      // Report actions only
      if (result != SnackbarResult.NoAction && info.notificationType != null) {
        statisticsManager.logger.log(
          Fus.Counters.UI.notifications,
          if (result == SnackbarResult.PrimaryAction) FusEnums.UIAction.OK else FusEnums.UIAction.CANCEL,
          FusEnums.UIGenerator.MOUSE,
          info.notificationType!!,
        )
      }
    }
  }

  private suspend fun <T> retry(
    times: Int,
    delay: Long,
    action: suspend () -> T,
  ): T? {
    // Only IllegalStateException is retried, and a wait follows each failure, so 10 failures cost
    // 10 × 500 ms. The null result that follows is normalized to NoAction.
    repeat(times) {
      try {
        return action()
      }
      catch (e: IllegalStateException) {
        Logger.warn("Cannot show snackbar: ${e.message}")
        delay(delay)
      }
    }
    Logger.warn("Failed to show snackbar after $times attempts")
    return null
  }
}
