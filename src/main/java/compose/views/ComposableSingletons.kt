/*
 * Holds composable lambdas as top-level values, so wizard steps and zebra layouts can take them as
 * content parameters.
 */
package compose.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.components.WizardScope
import compose.components.layout.HorizontalZebraScope
import compose.components.layout.VerticalZebra
import compose.components.layout.VerticalZebraScope

import jewel.unit

internal val welcomeStep: @Composable (WizardScope.() -> Unit) = {
    WelcomeStep()
}

internal val configure: @Composable (WizardScope.() -> Unit) = {
    Configure()
}

/**
 * Draws two rounded bars, each half a unit high: one 4 units wide in the theme's primary color,
 * then one 7.5 units wide in the secondary text color.
 */
internal val verticalZebraItem: @Composable (VerticalZebraScope.() -> Unit) = {
    Box(Modifier.background(MaterialTheme.colors.primary, RoundedCornerShape(1.dp)).size(4.unit, 0.5.unit))
    Box(Modifier.background(ThemeItemSecondaryTextColor.current, RoundedCornerShape(1.dp)).size(7.5.unit, 0.5.unit))
}

/**
 * Draws a 2-unit primary-colored rounded square, then nests a VerticalZebra whose content is
 * verticalZebraItem.
 */
internal val horizontalZebraItem: @Composable (HorizontalZebraScope.() -> Unit) = {
    Box(Modifier.background(MaterialTheme.colors.primary, RoundedCornerShape(1.unit)).size(2.unit))
    VerticalZebra(0.5.unit, content = verticalZebraItem)
}
