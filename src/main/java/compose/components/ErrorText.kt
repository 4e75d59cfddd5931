/*
 * Shows the current error message, translated through i18n, in the theme's onError color inside an
 * animated-visibility block.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import name.kropp.kotlinx.gettext.I18n

@Composable
fun AnimatedVisibilityScope.ErrorText(i18n: I18n, errorMessageState: MutableState<String?>) {
    // A null message renders nothing, so clearing the state hides the text.
    errorMessageState.value?.let {
        Text(
            text = i18n.tr(it),
            color = MaterialTheme.colors.onError
        )
    }
}
