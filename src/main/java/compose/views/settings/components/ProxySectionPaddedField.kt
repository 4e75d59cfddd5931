/*
 * Wraps the system-proxy configuration link in a form field whose vertical spacing is set here
 * instead of taken from the defaults. Start and end paddings come from DefaultFieldPaddings, so
 * the link lines up horizontally with fields that use the default paddings.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.OSIntegrationManager
import compose.components.form.Field
import compose.components.form.DefaultFieldPaddings
import jewel.unit
import name.kropp.kotlinx.gettext.I18n

/**
 * Field that keeps the default horizontal paddings but uses 2 units of
 * padding on top and 1 unit at the bottom.
 */
internal class ProxySectionPaddedField(
    private val i18n: I18n,
    private val osIntegration: OSIntegrationManager,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        // Start and end are resolved for LayoutDirection.Ltr and then passed back as start and
        // end. The PaddingValues built here therefore always carries the left-to-right start and
        // end amounts of DefaultFieldPaddings.
        Field(
            paddings = PaddingValues(
                start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
                top = 2.unit,
                end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
                bottom = 1.unit,
            ),
            input = { ConfigureSystemProxyLink(i18n, osIntegration) },
        )
    }
}
