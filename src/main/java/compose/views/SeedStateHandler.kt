/*
 * Callback that writes each seed string it receives into the seed state, replacing any earlier
 * value.
 */
package compose.views

import androidx.compose.runtime.MutableState

internal class SeedStateHandler(

        private val seedState: MutableState<String>

) : Function1<String, Unit> {

    override fun invoke(seed: String) {

        seedState.value = seed
    }
}
