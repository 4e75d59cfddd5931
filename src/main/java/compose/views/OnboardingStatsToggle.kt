/*
 * Writes each passed value into a Compose boolean state, usable as a (Boolean) -> Unit callback.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class OnboardingStatsToggle(
    private val allowStatsState: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(allowStats: Boolean) {
        allowStatsState.value = allowStats
    }
}
