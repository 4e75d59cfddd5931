package com.jetbrains.toolbox.util

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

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
