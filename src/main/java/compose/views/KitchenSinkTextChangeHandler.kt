package compose.views

import androidx.compose.runtime.MutableState

// Writes the edited text back into the text state.
internal class KitchenSinkTextChangeHandler(private val textState: MutableState<kotlin.String>) : kotlin.Function1<kotlin.String, kotlin.Unit> {
    /**
     * Any string is stored as given, including an empty one, with no trimming or checks.
     */
    public override operator fun invoke(text: kotlin.String) {
        textState.value = text
    }
}
