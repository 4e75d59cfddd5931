/*
 * Adapts a CollapsibleColumnScope's ensureVisible into a plain Boolean callback, passing the
 * visibility flag through unchanged.
 */
package compose.views.settings.components

import compose.components.layout.CollapsibleColumnScope

internal class EnsureVisible(private val collapsibleColumnScope: CollapsibleColumnScope) : (Boolean) -> Unit {
    override fun invoke(contentVisible: Boolean) {
        collapsibleColumnScope.ensureVisible(contentVisible)
    }
}
