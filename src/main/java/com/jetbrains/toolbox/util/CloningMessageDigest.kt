/*
 * A property delegate that hands out a separate MessageDigest on each read by cloning one instance
 * created at construction. If cloning throws, it logs the failure and creates a fresh instance by
 * algorithm name instead.
 */
package com.jetbrains.toolbox.util

import java.security.MessageDigest
import kotlin.reflect.KProperty
import org.tinylog.kotlin.Logger

class CloningMessageDigest(private val type: String) {

    private val instance = MessageDigest.getInstance(type)

    operator fun getValue(thisRef: Nothing?, property: KProperty<*>) : MessageDigest {
        return try {
            instance.clone() as MessageDigest
        } catch (t: Throwable) {
            Logger.info("Cannot clone hasher for $type: ${t.message}")
            MessageDigest.getInstance(type)
        }
    }
}
