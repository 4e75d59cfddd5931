/*
 * Lets a coroutine await delayOnDismissRequest for the stored onDismissRequest callback.
 */
package compose.components.form

@Suppress("FunctionName")
internal class ContextHelpDismissDelay(
    private val onDismissRequest: () -> Unit,
) {
    suspend fun awaitDismiss() = delayOnDismissRequest(onDismissRequest)
}
