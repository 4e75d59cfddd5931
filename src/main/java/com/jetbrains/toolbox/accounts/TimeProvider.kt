package com.jetbrains.toolbox.accounts

import java.time.Instant

/**
 * Container class for retrieving time
 */
class TimeProvider {

    /**
     * Whole seconds since the Unix epoch; the fractional part is dropped.
     */
    fun nowInSeconds() = instantNow().epochSecond

    fun instantNow(): Instant = Instant.now()
}
