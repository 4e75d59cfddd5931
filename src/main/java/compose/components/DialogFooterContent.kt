/*
 * Runs the footer lambda with the RowScope passed at construction as its receiver, so the footer
 * can use row-only modifiers such as weight.
 */
package compose.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private class DialogFooterContent(
    private val footerContent: @Composable RowScope.() -> Unit,
    private val scope: RowScope
) {
    @Composable
    operator fun invoke() {
        scope.footerContent()
    }
}
