/*
 * Wraps a stored composable tooltip as a composable function object that calls it when invoked.
 */
package compose.components.form

import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class ContextHelpTooltipWrapper(
    private val tooltip: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = tooltip()
}
