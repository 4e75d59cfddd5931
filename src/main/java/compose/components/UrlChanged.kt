/*
 * Stores the newly typed URL and clears any previous error message.
 */
package compose.components

import androidx.compose.runtime.MutableState

fun onUrlChanged(
    errorMessageState: MutableState<String?>,
    urlState: MutableState<String>,
    url: String
) {
    errorMessageState.value = null
    urlState.value = url
}
