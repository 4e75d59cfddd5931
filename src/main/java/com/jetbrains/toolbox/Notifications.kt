package com.jetbrains.toolbox

/**
 * Desktop notifications and the updates counter of the app icon.
 */
interface Notifications {
    suspend fun showInfoMessage(message: String)
    suspend fun showErrorMessage(message: String)
    /**
     * Count of available updates for the icon. The Windows and logging implementations do not show
     * it.
     */
    fun setUpdatesCount(count: Long)
}
