/*
 * Callback that writes each URL it receives into a shared Compose state, so readers of that state
 * recompose.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class ClickedUrlHandler(

        private val clickedUrlState: MutableState<String>

) : Function1<String, Unit> {

    override fun invoke(url: String) {
        clickedUrlState.value = url
    }
}
