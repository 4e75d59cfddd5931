package com.jetbrains.toolbox

/**
 * Tells a handler to refresh its state of [item].
 */
class ApplicationNotification(
    private val item: LocalFeedItem,
    private val progress: ActionProgress
) : suspend (ApplicationHandler) -> Unit {
    /**
     * Makes the notification a suspending function of the handler, so it can be passed wherever
     * such a function is expected.
     */
    override suspend fun invoke(handler: ApplicationHandler) {
        handler.onApplicationRefresh(item, progress)
    }
}
