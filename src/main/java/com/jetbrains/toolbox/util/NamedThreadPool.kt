package com.jetbrains.toolbox.util

import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * A pool of daemon threads named "[name]-1", "[name]-2", ...: [corePoolSize] threads are kept, more
 * are started on demand up to [maximumPoolSize] and stop after a minute idle.
 */
fun namedThreadPool(name: String, maximumPoolSize: Int, corePoolSize: Int): ThreadPoolExecutor {
  // The counter is per pool, so the first thread of every pool ends in -1.
  val counter = AtomicInteger()
  val factory = ThreadFactory { runnable ->
    Thread(runnable, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
  }
  // With a SynchronousQueue nothing waits in a queue: a task goes to an idle or new thread and is
  // rejected once maximumPoolSize threads are busy.
  return ThreadPoolExecutor(corePoolSize, maximumPoolSize, 60L, TimeUnit.SECONDS, SynchronousQueue(), factory)
}
