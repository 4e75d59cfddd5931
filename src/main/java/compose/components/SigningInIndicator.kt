/*
 * Shows a Loader with the translated "Signing in…" text while a sign-in attempt runs.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

import name.kropp.kotlinx.gettext.I18n

@Composable
fun AnimatedVisibilityScope.SigningInIndicator(i18n: I18n) {
    Loader(
        text = i18n.tr("Signing in…")
    )
}
