/*
 * Shows the current route's title as white text that fills the header's width.
 */
package components.layout

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import compose.navigation.Navigator
import jewel.unit
import unnamed.APP_HORIZONTAL_PADDING
import unnamed.APP_VERTICAL_PADDING

@Composable
internal fun ViewHeaderTitle(navigator: Navigator) {
    // Collecting navigator.current as state makes this composable recompose, and so show the new
    // title, whenever the current route changes.
    val currentRoute = navigator.current.collectAsState()
    val title = currentRoute.value.title
    Text(
        text = title,
        color = Color.White,
        modifier = Modifier
            .padding(
                start = APP_HORIZONTAL_PADDING,
                top = 0.unit,
                end = APP_HORIZONTAL_PADDING,
                bottom = APP_VERTICAL_PADDING
            )
            .fillMaxWidth()
    )
}
