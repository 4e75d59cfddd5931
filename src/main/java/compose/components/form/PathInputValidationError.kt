/*
 * Shows the last validation error as text in the theme's onError color, and renders nothing while
 * the error state holds null.
 */
package compose.components.form

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AnimatedVisibilityScope.PathInputValidationError(lastValidationErrorState: MutableState<String?>) {
    lastValidationErrorState.value?.let {
        Text(
            it,
            color = MaterialTheme.colors.onError,
        )
    }
}
