/*
 * Callback that writes each text it receives into the name state, replacing any earlier value.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class NameStateHandler(

        private val nameState: MutableState<String>

) : Function1<String, Unit> {

    override fun invoke(text: String) {

        nameState.value = text
    }
}
