/*
 * When invoked, launches delayOnDismissRequest in the given scope and stores that job in the
 * shared closingJob reference, so other code holding the reference can cancel it. It returns false
 * every time.
 */
package compose.components.form

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Suppress("FunctionName")
internal class ContextHelpDismissLauncher(
    private val closingJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val onDismissRequest: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        closingJob.element = scope.launch {
            delayOnDismissRequest(onDismissRequest)
        }
        return false
    }
}
