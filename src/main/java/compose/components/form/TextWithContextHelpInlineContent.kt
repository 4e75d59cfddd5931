/*
 * Holds composable help content and renders it unchanged when invoked as a composable function
 * object.
 */
package compose.components.form

import androidx.compose.runtime.Composable

@Suppress("FunctionName")
internal class TextWithContextHelpInlineContent(
    private val helpContent: @Composable () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() = helpContent()
}
