/*
 * Holds a dropdown entry's value, its enabled and readOnly flags, and its row content.
 */
package jewel

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

class DropdownItem<T>(
    val value: T,
    val enabled: Boolean = true,
    val readOnly: Boolean = false,
    val content: @Composable RowScope.() -> Unit,
) {
    /**
     * False for the shared Delimiter instance (compared by identity), for readOnly entries and for
     * disabled ones.
     */
    val clickable
        get() = this !== Delimiter && !readOnly && enabled

    companion object {
        val Delimiter: DropdownItem<String> = DropdownItem("", "")
    }
}
