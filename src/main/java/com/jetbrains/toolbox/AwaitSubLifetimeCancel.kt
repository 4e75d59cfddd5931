/*
 * Registers a callback so that cancelling progress also cancels subLifetime.
 */
package com.jetbrains.toolbox

suspend fun awaitSubLifetimeCancel(
    progress: ActionProgress,
    subLifetime: ActionProgress
) {
    progress.onCanceled { subLifetime.cancel() }
}
