/*
 * Hides a source while local entries may still be loading: if any open item is not remote, a
 * coroutine holds the mutex for the delay, then calls update unless filter already saw local
 * entries.
 */
package com.jetbrains.toolbox.projects.local

import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.datamodel.project.LocalProject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

class LocalSourceFilter(
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO,
  private val projects: List<LocalProject>,
  private val modelHolder: ApplicationManagerModelHolder,
  val delay: Duration,
  val update: suspend () -> Unit
) : SourceFilter, CoroutineScope {
  /**
   * False when every open item is remote or there are none; then no wait starts and filter always
   * passes.
   */
  private val isLocal = projects.flatMap { it.openItems }.any { !it.isRemote  }
  var localItemsWereNotEmpty = false
    private set
  val mutex = Mutex()
  init {
    if (isLocal){
      // Holds the lock while waiting; triggers an update if no local entries showed up in that time
      launch {
        mutex.withLock {
          delay(delay)
          if (!localItemsWereNotEmpty) {
            update()
          }
        }
      }
    }
  }

  override fun filter(): Boolean {
    if (!isLocal) return true

    if (modelHolder.model.value.localEntries.isEmpty()) {
      // Empty entries fail only while the lock is held, which covers both the delay and the update
      // call inside it.
      return !mutex.isLocked
    }
    localItemsWereNotEmpty = true
    return true
  }
}
