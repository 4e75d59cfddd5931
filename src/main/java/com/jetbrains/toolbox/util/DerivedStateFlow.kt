package com.jetbrains.toolbox.util

import kotlinx.coroutines.ExperimentalForInheritanceCoroutinesApi
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Maps the given [StateFlow] to another flow that can observe changes in the original flow. Values from the new flow
 * will be the result of the given [transform] on the values of the original flows.
 */
fun <T1, R> StateFlow<T1>.mapState(
  transform: (value: T1) -> R): StateFlow<R> =
  DerivedStateFlow(
    { transform(this.value) },
    this.map { transform(it) }
  )

/**
 * A read-only [StateFlow] whose value is computed on each read by [getValue] and whose updates come
 * from [flow]; collectors see each distinct value once, starting with the current one.
 */
@OptIn(ExperimentalForInheritanceCoroutinesApi::class)
class DerivedStateFlow<T>(
  private val getValue: () -> T,
  private val flow: Flow<T>
) : StateFlow<T> {

  override val replayCache: List<T>
    get() = listOf(value)

  override val value: T
    get() = getValue()

  override suspend fun collect(collector: FlowCollector<T>): Nothing {
    coroutineScope { flow.distinctUntilChanged().stateIn(this).collect(collector) }
  }
}
