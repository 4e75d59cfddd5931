/*
 * Flags a numeric heap-size entry below defaultXmx. With a default of 2048, "1024" gives true,
 * while "4096", empty text or non-numeric text gives false.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState

internal class IsOutOfRangeXmxState(private val inputValueState: MutableState<String>, private val defaultXmx: Long) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return ConfigurationSection2.inputValue(inputValueState).toLongOrNull()?.let { it < defaultXmx } ?: false
    }
}
