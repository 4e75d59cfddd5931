package com.jetbrains.toolbox

import java.time.Duration
import java.time.Instant

/**
 * Runs action at most once per period: a run that returns false does not count, so the next call
 * tries again.
 */
class RepeatAfterPeriod(private val period: Duration, private val action: suspend () -> Boolean) {
  private var myLastSuccessAt: Instant? = null

  suspend fun performIfNecessary() {
    val last = myLastSuccessAt
    if (last != null && Instant.now().isBefore(last.plus(period))) return
    if (action()) {
      // The time is taken after the action ends, so a slow action pushes the next run later by its
      // own duration.
      myLastSuccessAt = Instant.now()
    }
  }
}
