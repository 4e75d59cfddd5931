package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Scans the installed tools again every few minutes, so tools changed or removed outside the app
 * show up without a restart.
 */
internal class LocalFeedRefresher(
    private val locals: LocalApplications,
    private val applicationManager: ApplicationManagerImpl,
) {
    suspend fun execute() {
        while (applicationManager.isActive) {
            // The delay comes first, so the first rescan happens five minutes after start.
            // Cancelling the scope ends the loop inside delay.
            delay(5.minutes)
            locals.updateLocalFeed()
        }
    }
}
