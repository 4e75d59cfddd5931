/*
 * Binds tab positions to an indicator lambda, giving a no-argument composable that renders the
 * indicator with them.
 */
package compose.components

import androidx.compose.runtime.Composable

internal class IndicatorContent(
    private val indicator: @Composable  (List<TabSwitchTabPosition>) -> Unit,
    private val tabPositions: List<TabSwitchTabPosition>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        indicator(tabPositions)
    }
}
