package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.Tab
import compose.components.ServicesCallout
import navigation.title

/**
 * The lambda takes the style the tab row gives its titles.
 */
object ComposableSingletonsMain {
    // Services tab title in the given style, followed by the services callout
    internal val servicesTabTitle: @Composable (TextStyle) -> Unit = { style: TextStyle ->
        Text(Tab.Services.title, style = style)
        // This runs after the title, so the callout follows it inside whatever layout the caller
        // supplies.
        ServicesCallout()
    }
}
