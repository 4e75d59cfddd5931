/*
 * Lets a coroutine await delayOnOpenRequest for the stored onOpenRequest callback.
 */
package compose.components.form

@Suppress("FunctionName")
internal class ContextHelpOpenDelay(
    private val onOpenRequest: () -> Unit,
) {
    suspend fun awaitOpen() = delayOnOpenRequest(onOpenRequest)
}
