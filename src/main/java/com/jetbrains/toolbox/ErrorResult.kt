package com.jetbrains.toolbox

/**
 * The failure of an action, with the message shown to the user.
 */
class ResultException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Returns Nothing, so it can follow ?: or end a when branch without a value.
 */
fun errorResult(message: String, cause: Throwable? = null): Nothing = throw ResultException(message, cause)

/**
 * Fails with the first error as the cause; the rest are added as suppressed.
 */
fun errorResult(errors: List<Throwable>): Nothing =
    throw ResultException(errors.joinToString("; ") { it.message ?: it.toString() }, errors.firstOrNull()).apply {
        // With an empty list the message is empty and there is no cause. With one error nothing is
        // suppressed.
        errors.drop(1).forEach { addSuppressed(it) }
    }
