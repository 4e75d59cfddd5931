/*
 * A suspending action that, when invoked, cancels the subLifetime progress it holds.
 */
package com.jetbrains.toolbox

internal class UpdateAllCancelAction(private val subLifetime: ActionProgress) : suspend () -> Unit {
    override suspend fun invoke() {
        subLifetime.cancel()
    }
}
