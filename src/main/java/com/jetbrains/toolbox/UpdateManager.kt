/*
 * Update status is published as a StateFlow, the update itself is a suspend call, and the
 * interface is itself a CoroutineScope.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

/**
 * The self-update of the app.
 */
interface UpdateManager : CoroutineScope {
    val status: StateFlow<UpdateInfo>
    fun hasUpdate(): Boolean
    suspend fun update(automaticUpdate: Boolean)
}
