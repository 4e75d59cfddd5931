/*
 * Keeps one composable lambda, created once, that draws EuaText and can be reused.
 */
package compose.views

import androidx.compose.runtime.Composable
import compose.components.EuaText

object ComposableSingletonsEndUserAgreement {

    internal val agreementText: @Composable () -> Unit = {

        EuaText()
    }
}
