/*
 * Draws the shared Avatar for an account from its full name, passing the email as seed.
 */
package compose.views.settings.components

import androidx.compose.runtime.Composable
import compose.components.Avatar

@Suppress("FunctionName")
internal class AccountAvatar(
    private val fullName: String,
    private val email: String
) {

    @Composable
    operator fun invoke(): Unit {
        Avatar(fullName, seed = email)
    }
}
