/*
 * Reports whether row content remains past the right edge, but only while the blinker toggle is
 * on.
 */
package compose.components

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class DisplayEndBlinkerCondition(
    private val scrollState: ScrollState,
    private val displayBlinkers: State<Boolean>,
    private val tabRowWidthState: MutableState<Int>,
    private val tabRowContentWidthState: MutableState<Int>,
) : () -> Boolean {
    /**
     * With row width 300, scroll 100 and content width 500, 400 < 500 holds, so it returns true.
     */
    override fun invoke(): Boolean =
        displayBlinkers.value && (
            tabRowWidthState.value + scrollState.value <
                tabRowContentWidthState.value
        )
}
