/*
 * Base type for stored accounts. Subclasses supply an id, a name, and refresh timing in epoch
 * seconds. The expiry flags are worked out from these values against the current clock.
 */
package com.jetbrains.toolbox.accounts

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.Serializable

@Serializable
sealed class Account {
    abstract val id: String
    abstract val fullName: String

    abstract val lastRefreshedAt: Long?
    abstract val refreshExpiresIn: Long?

    val expired: Boolean
        get() = lastRefreshedAt?.let { last ->
            refreshExpiresIn?.let { expiration ->
                last + expiration <= Instant.now().epochSecond
            } ?: false
        } ?: true

    /**
     * True when there is no refresh time, or when under half the lifetime (30 days by default) or
     * three days remains. For example, with a 30-day lifetime and 10 days left, this is true.
     */
    val willExpire: Boolean
        get() = lastRefreshedAt?.let { last ->
            (refreshExpiresIn ?: Duration.ofDays(30).seconds).let { expiration ->
                (last + expiration - Instant.now().epochSecond).let {
                    it <= expiration / 2 || it <= Duration.ofDays(3).seconds
                }
            }
        } ?: true
}
