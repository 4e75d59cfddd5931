/*
 * Cancels the job held in the shared closingJob reference, skipping it when null, then calls
 * onOpenRequest and returns false.
 */
package compose.components.form

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

@Suppress("FunctionName")
internal class ContextHelpOpenCanceller(
    private val closingJob: Ref.ObjectRef<Job?>,
    private val onOpenRequest: () -> Unit,
) : () -> Boolean {
    override fun invoke(): Boolean {
        closingJob.element?.cancel()
        onOpenRequest()
        return false
    }
}
