/*
 * Renders the translated "Organization URL:" caption as a Label, for use inside an
 * animated-visibility block.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import jewel.Label

import name.kropp.kotlinx.gettext.I18n

@Composable
fun AnimatedVisibilityScope.OrganizationUrlLabel(i18n: I18n) {
    Label(
        text = i18n.tr("Organization URL:")
    )
}
