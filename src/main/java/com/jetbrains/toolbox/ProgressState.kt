/*
 * Immutable snapshot of a progress's title, type, step count, cancellation, error and closed
 * status.
 */
package com.jetbrains.toolbox

data class ProgressState(
    val title: String,
    val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: String? = null,
    val isClosed: Boolean = false
)
