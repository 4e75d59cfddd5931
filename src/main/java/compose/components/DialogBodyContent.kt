/*
 * Holds a composable lambda and renders it unchanged when invoked.
 */
package compose.components

import androidx.compose.runtime.Composable

private class DialogBodyContent(private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() = content()
}
