package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.Tab
import compose.components.ServicesCallout
import navigation.getTitle

/**
 * The cast below fixes the lambda to one TextStyle parameter. The call site must pass a style, or
 * the cast type and the invocation will not match.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainKt` {
    // Services tab title in the given style, followed by the services callout
    internal val lambda_1: Function3<TextStyle, Composer, Int, Unit> = composableLambdaInstance(-985543551, false, @Composable { style: TextStyle ->
        Text(Tab.Services.getTitle(), style = style)
        // This runs after the title, so the callout follows it inside whatever layout the caller
        // supplies.
        ServicesCallout()
    }) as Function3<TextStyle, Composer, Int, Unit>
}
