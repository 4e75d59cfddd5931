/*
 * Reports that the start blinker should show when blinkers are enabled and the row is scrolled
 * past offset zero.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.State

internal class DisplayStartBlinkerCondition(
    private val scrollState: ScrollState,
    private val displayBlinkers: State<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean =
        displayBlinkers.value && scrollState.value > 0
}
