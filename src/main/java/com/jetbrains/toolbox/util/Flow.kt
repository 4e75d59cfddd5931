package com.jetbrains.toolbox.util

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take

/**
 * @param operation function to execute on change of state flow value after the initial value
 * initial value won't trigger the operation
 */
suspend fun <T> StateFlow<T>.onChange(operation: suspend (T, T) -> Unit) {
    onChange(initial = value, operation)
}

suspend fun <T> Flow<T>.onChange(initial: T, operation: suspend (T, T) -> Unit) {
    // One holder per collection: every call of collect starts again from the given initial value.
    val previous = Ref.ObjectRef<T>()
    previous.element = initial
    collect {
        operation(previous.element, it)
        previous.element = it
    }
}

suspend fun <T> StateFlow<T>.filterChanged(predicate: suspend (T, T) -> Boolean): Flow<T> {
    return filterChanged(value, predicate)
}

suspend fun <T> Flow<T>.filterChanged(initial: T, predicate: suspend (T, T) -> Boolean): Flow<T> {
    val previous = Ref.ObjectRef<T>()
    previous.element = initial
    return filter {
        // compares each value with the one emitted before it
        val changed = predicate(previous.element, it)
        // Stored before returning, so rejected values also become the baseline for the next
        // comparison.
        previous.element = it
        changed
    }
}

/**
 * Updates element in the list when the predicate is true and updates it with a transformation.
 * If there is no item in the list that matches the predicate then it either stays the same or a new element is added
 * if transformation results to non null value.
 *
 *
 * If there are multiple elements matching the predicate then only the first one is transformed, and the rest of the elements
 * matching the predicate are dropped.
 */
fun <T> MutableStateFlow<List<T>>.getAndUpdateInPlace(update: (T?) -> T?, predicate: (T) -> Boolean): T? {
    var prevList: List<T>
    var prevValue: T?
    var newList: List<T>
    do {
        prevList = value
        prevValue = prevList.firstOrNull(predicate)
        val newValue = update(prevValue)
        // Matching elements are removed and the new value is appended, so the element moves to the
        // end of the list; a null result deletes it.
        newList = prevList.filterNot(predicate) + listOfNotNull(newValue)
    } while (!compareAndSet(prevList, newList))
    return prevValue
}

/**
 * Awaits for the first value that is not null and returns it
 */
suspend fun <T> StateFlow<T>.firstNotNull(): T {
    val result = Ref.ObjectRef<T>()
    // Completes after the first non-null value; a flow that stays null suspends forever.
    this.dropWhile { it == null }.take(1).collect {
        result.element = it
    }
    return result.element!!
}
