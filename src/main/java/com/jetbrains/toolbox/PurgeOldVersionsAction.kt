/*
 * When invoked, this only registers a handler, so that canceling progress also cancels
 * subLifetime. It does no other work.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope

internal class PurgeOldVersionsAction(private val progress: ActionProgress, private val subLifetime: ActionProgress) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        progress.onCanceled {
            subLifetime.cancel()
        }
    }
}
