/*
 * Bounded list guarded by a lock. Once capacity is reached, push drops the oldest element before
 * appending, so push alone keeps size at capacity.
 */
package com.jetbrains.toolbox

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class EvictingQueue<T>(private val capacity: Int = 50) {
    private val lock = ReentrantLock()

    val elements: MutableList<T> = mutableListOf()

    fun push(value: T): Boolean = lock.withLock {
        if (elements.size < capacity) {
            elements.add(value)
        } else {
            // With capacity 50, the 51st push removes index 0 and then appends.
            elements.removeAt(0)
            elements.add(value)
        }
    }
}
