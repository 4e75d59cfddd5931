package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.tinylog.kotlin.Logger

/***
 * Logs exceptions not handled inside a coroutine, naming the coroutine when it has a name.
 */
val LoggingCoroutineExceptionHandler =
    CoroutineExceptionHandler { context, exception ->
        Logger.error(exception, "Unhandled exception in ${context[CoroutineName]?.name ?: "coroutine"}")
    }
