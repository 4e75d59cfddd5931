/*
 * Renders a clickable back link whose text is the navigator's back label and whose leading icon is
 * the Expand icon turned around, indented 15 dp from the start edge.
 */
package components.layout

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.unit.dp
import compose.components.Link
import compose.navigation.Navigator
import jewel.icons.Icon
import jewel.icons.icon.Expand
import navigation.backLabel

@Composable
internal fun ViewHeaderBackLink(navigator: Navigator) {
    val backLabel = navigator.backLabel
    // A click calls back() with no generator argument.
    Link(
        onClick = { navigator.back() },
        text = backLabel,
        leadingIcon = Icon.Expand,
        leadingIconSize = 12.dp,
        modifier = Modifier.padding(start = 15.dp),
        leadingIconModifier = Modifier
            .offset(x = 6.dp, y = 0.dp)
            .rotate(-180f)
    )
}
