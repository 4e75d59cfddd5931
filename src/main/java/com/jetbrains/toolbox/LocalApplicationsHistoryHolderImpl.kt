/*
 * Caches one ApplicationHistory per channel directory, each backed by a .history.json file in that
 * directory. Detected channels always get the shared DetectedApplicationHistory and never touch
 * the cache. A read-write lock guards the map: lookups take the read lock, while insertion and
 * deletion take the write lock.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import org.tinylog.kotlin.Logger

class LocalApplicationsHistoryHolderImpl : LocalApplicationsHistoryHolder {

  private val lock = ReentrantReadWriteLock()

  private val histories = mutableMapOf<File, ApplicationHistory>()

  override fun getHistory(channel: LocalChannel): ApplicationHistory {
    if (channel.isDetected) return DetectedApplicationHistory
    val channelDir = channel.channelDirectory

    // The read lock covers only the lookup; on a miss, the history is created and stored under the
    // write lock.
    return lock.read { histories[channelDir] }
      ?: lock.write {
        LocalApplicationsHistoryImpl(File(channelDir, ".history.json")).apply {
          histories[channelDir] = this
        }
      }
  }

  override fun deleteEntry(channel: LocalChannel) {
    lock.write {
      val channelDir = channel.channelDirectory
      val historyFile = File(channelDir, ".history.json")
      // A failed delete is only logged. The cache entry is dropped anyway, so the next getHistory
      // builds a fresh history from disk.
      if (!historyFile.delete()) Logger.debug("Failed to remove a history file from $channelDir")
      histories -= channelDir
    }
  }

}
