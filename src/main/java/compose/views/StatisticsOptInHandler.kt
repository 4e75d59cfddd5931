/*
 * Callback that writes the statistics opt-in choice into the given MutableState, replacing any
 * earlier value.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class StatisticsOptInHandler(
    private val statsAllowedState: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(allowed: Boolean) {
        statsAllowedState.value = allowed
    }
}
