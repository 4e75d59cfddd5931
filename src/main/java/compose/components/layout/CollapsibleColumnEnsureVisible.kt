/*
 * Scrolls whatever the given requester is attached to into view, suspending until bringIntoView
 * returns.
 */
package compose.components.layout

import androidx.compose.foundation.relocation.BringIntoViewRequester

/**
 * Needs a coroutine scope, because bringIntoView is a suspend call.
 */
suspend fun ensureVisible(relocator: BringIntoViewRequester) = relocator.bringIntoView()
