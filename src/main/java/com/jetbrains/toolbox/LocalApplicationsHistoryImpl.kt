/*
 * Tracks a channel's active build and its rollback build, using a JSON installation history file.
 * The constructor reads the file to set both builds. addHistoryEntry appends an entry, recomputes
 * both builds and saves the file. The rollback and active lookups then match these cached builds
 * against a given list, or against the file read again. loadHistory and saveHistory are
 * synchronized on the instance.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.datamodel.InstallationHistory
import com.jetbrains.toolbox.datamodel.InstallationHistoryEntry
import com.jetbrains.toolbox.datamodel.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.datamodel.toISOString
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryImpl(private val myHistoryFilePath: File) : ApplicationHistory {

  private var myActiveBuild: String?
  private var myPreviousBuild: String?

  init {
    val history = loadHistory(myHistoryFilePath).history
    // The active build is the build of the last entry, whatever its action.
    myActiveBuild = history.lastOrNull()?.item?.build
    myPreviousBuild = findPreviousEntry(history)?.item?.build
  }

  override fun addHistoryEntry(item: LocalFeedItem,
                               action: HistoryAction,
                               timestamp: Instant) {
    // An Install starts a new, empty history, dropping earlier entries; any other action appends
    // to the history loaded from disk.
    val loaded =
      if (action == HistoryAction.Install) InstallationHistory()
      else loadHistory(myHistoryFilePath)
    val history = loaded.copy(history = loaded.history + InstallationHistoryEntry(action, item.feedItem, timestamp.toISOString()))

    // This must be set before findPreviousEntry runs, because that method's default build argument
    // reads myActiveBuild.
    myActiveBuild = item.build
    myPreviousBuild = findPreviousEntry(history.history)?.item?.build


    // saveHistory already logs its own write errors. If the write fails anyway, the cached builds
    // above are updated while the file is not.
    try {
      saveHistory(myHistoryFilePath, history)
    } catch (t: Throwable) {
      Logger.error("Failed to write $myHistoryFilePath: ${t.message}")
    }
  }

  // Returns the entry preceding the last update to `build` that is neither expired nor the active build
  private fun findPreviousEntry(history: List<InstallationHistoryEntry>,
                                build: String? = myActiveBuild): InstallationHistoryEntry? {

    // the history may contain the same build several times, so an unsuitable candidate
    // leads to another search starting with the candidate's build

    val index = history.indexOfLast { it.action == HistoryAction.Update && it.item.build == build }
    // Returns null for -1 (no matching Update entry) and for 0 (nothing comes before it).
    if (index <= 0) return null

    val previousUpdate = history[index - 1]
    val expirationDate = previousUpdate.item.expirationDate
    // For history [Update X, Update A, Update A] with A active: the entry before index 2 is A
    // again, so the search repeats on [Update X, Update A] and returns X.
    if (expirationDate != null && expirationDate <= Instant.now() || previousUpdate.item.build == myActiveBuild) {
      return findPreviousEntry(history.subList(0, index), previousUpdate.item.build)
    }
    return previousUpdate
  }

  override fun getInstantRollbackItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem? {
    // With fewer than two builds on disk, there is nothing to roll back to besides the active one.
    if(feedItemsFromDisk.size < 2) return null
    return feedItemsFromDisk.find { it.build == myPreviousBuild }
  }

  override fun getRollbackItem(): RemoteFeedItem? {
    // Reads the file again and returns the first entry whose build equals the previous build.
    return loadHistory(myHistoryFilePath).history.find { it.item.build == myPreviousBuild }?.item
  }

  override fun getActiveItem(feedItemsFromDisk: List<LocalFeedItem>): LocalFeedItem {
    // Falls back to the first item when the active build is not on disk; on an empty list, first()
    // throws NoSuchElementException.
    return feedItemsFromDisk.find { it.build == myActiveBuild } ?: feedItemsFromDisk.first()
  }

  @Synchronized private fun loadHistory(path: File): InstallationHistory {
    return try {
      jsonx.decodeFromString(InstallationHistory.serializer(), path.readText())
    }
    catch (t: Throwable) {
      // Any read or decode failure replaces the file with an empty history and returns that
      // history.
      InstallationHistory().also { saveHistory(path, it) }.also { Thread.sleep(10) }
    }
  }

  @Synchronized private fun saveHistory(path: File, history: InstallationHistory) {
    try {
      // Write errors are logged, not thrown, so callers carry on even when the file is left
      // unchanged.
      path.writeText(jsonx.encodeToString(InstallationHistory.serializer(), history))
    }
    catch (t: Throwable) {
      Logger.warn("Failed to write history: ${t.message}")
    }
  }

}
