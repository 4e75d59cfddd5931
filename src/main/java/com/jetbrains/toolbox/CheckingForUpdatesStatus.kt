/*
 * Tells whether an update check is running and, optionally, why it started.
 */
package com.jetbrains.toolbox

data class CheckingForUpdatesStatus(val running: Boolean, val reason: ModelUpdateReason? = null)
