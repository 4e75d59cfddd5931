/*
 * Provides a property delegate that returns its cached value at once. Once the deadline has
 * passed, a read starts a background recompute in the given scope, and the new value appears on
 * later reads.
 */
package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant

import kotlin.reflect.KProperty

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import org.tinylog.kotlin.Logger

/**
 * A value which is refreshed in the background once its TTL has passed
 */
class RefreshingValue<T : Any> private constructor(
  private val coroutineScope: CoroutineScope,
  private val TTL: Duration,
  private var value: T,
  refreshImmediately: Boolean,
  private val computeValue: suspend () -> T
) {
  companion object {
    fun <T : Any> CoroutineScope.refreshing(
      initialValue: T,
      TTL: Duration = Duration.ofHours(8L),
      computeValue: suspend () -> T
    ): RefreshingValue<T> = RefreshingValue(this, TTL, initialValue, refreshImmediately = true, computeValue)
  }

  /**
   * The epoch deadline makes the very first read already overdue, so values built with refreshing
   * start updating immediately.
   */
  private var shouldRefreshAfter = if (refreshImmediately) {
    Instant.EPOCH
  }
  else {
    Instant.now().plus(TTL)
  }

  private val mutex = Mutex()

  operator fun getValue(thisRef: Any?, property: KProperty<*>): T {
    if (shouldRefreshAfter < Instant.now()) {
      tryUpdate()
    }
    return value
  }

  private fun tryUpdate() {
    // tryLock allows at most one refresh in flight. A failed refresh keeps the old value and
    // deadline, so the next read tries again.
    if (!mutex.tryLock()) return

    coroutineScope.launch {
      try {
        value = computeValue()
        shouldRefreshAfter = Instant.now().plus(TTL)
      }
      catch (t: Throwable) {
        Logger.debug(t, "Couldn't refresh the value")
      }
      finally {
        mutex.unlock()
      }
    }
  }
}
