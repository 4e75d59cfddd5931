/*
 * Composable lambda that draws the ContextHelp icon with a placeholder content description; the
 * caller's Modifier is passed straight through, so the caller decides size and placement.
 */
package compose.views

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import jewel.icons.Icon
import jewel.icons.icon.ContextHelp

internal val kitchenSinkIcon: @Composable (Modifier) -> Unit = { modifier ->

    Icon(
            Icon.ContextHelp,
            contentDescription = "Icon description goes here",
            modifier = modifier
    )
}
