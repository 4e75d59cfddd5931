/*
 * Shows every email of the active account in a row, one per line.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.JetBrainsAccount

@Suppress("FunctionName")
internal class ActiveAccountEmails(
    private val activeAccount: JetBrainsAccount
) {

    @Composable
    operator fun invoke(scope: RowScope): Unit {
        // Joining with newlines stacks all the emails inside a single Text.
        Text(text = activeAccount.allEmails.joinToString("\n"))
    }
}
