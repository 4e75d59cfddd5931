package compose.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import compose.components.Avatar
import compose.components.decorations.SecondaryText
import jewel.body3
import jewel.unit

// Draws one account entry: the avatar, the account's name and the email address, laid out in a row.
// The name falls back to the email address when the account has no full name.

@Composable
private fun AccountDropdownItem(account: JetBrainsAccount) {
    val email = account.email
    // Only an empty name falls back. A name made of spaces is shown as it is.
    val title = if (account.fullName.isEmpty()) email else account.fullName
    val avatarSize = 4.unit

    Row(verticalAlignment = Alignment.Top) {
        Avatar(title, email = email, size = avatarSize)

        Spacer(modifier = Modifier.width(1.5.unit))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Each text row is half the avatar's height, so the two lines together span exactly
            // the avatar. Top alignment pins the name to the avatar's upper edge.
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.height(avatarSize / 2)) {
                Text(title, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            // Bottom alignment keeps the email flush with the avatar's lower edge. A single
            // ellipsized line stops a long address from overflowing the fixed half height.
            Row(verticalAlignment = Alignment.Bottom, modifier = Modifier.height(avatarSize / 2)) {
                SecondaryText(
                    email,
                    style = MaterialTheme.typography.body3,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
