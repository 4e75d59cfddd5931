/*
 * Combines the two checks: the heap size counts as valid only when both the invalid and the
 * out-of-range states read false.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.State

internal class IsValidXmxState(private val isInvalidXmxState: State<Boolean>, private val isOutOfRangeXmxState: State<Boolean>) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return ConfigurationSection2.isInvalidXmx(isInvalidXmxState).not() && ConfigurationSection2.isOutOfRangeXmx(isOutOfRangeXmxState).not()
    }
}
