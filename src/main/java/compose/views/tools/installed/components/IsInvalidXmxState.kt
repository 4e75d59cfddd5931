/*
 * Reports whether the heap-size text is non-empty yet not a whole number. For example, "12a" gives
 * true, while "" and "512" give false.
 */
package compose.views.tools.installed.components

import androidx.compose.runtime.MutableState

internal class IsInvalidXmxState(private val inputValueState: MutableState<String>) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return ConfigurationSection2.inputValue(inputValueState).isNotEmpty() && ConfigurationSection2.inputValue(inputValueState).toLongOrNull() == null
    }
}
