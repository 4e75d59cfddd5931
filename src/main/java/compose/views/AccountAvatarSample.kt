/*
 * Shows a sample row with an avatar next to two text inputs that edit the avatar's name and seed.
 * It reads the active account through the local account and settings managers and falls back to
 * fixed demo values when no account matches. Both inputs write to remembered state, and that state
 * feeds the avatar.
 */
package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalSettingsManager
import compose.components.Avatar
import jewel.Input
import jewel.Label
import jewel.unit

internal val accountAvatarSample: @Composable RowScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {

        val accountManager = LocalAccountManager.current
        val jba = accountManager.jba
        val settingsManager = LocalSettingsManager.current
        val settings = settingsManager.settings.value
        // Keeps only the account whose id equals the active id in settings and takes the first;
        // the result is null when nothing matches or the list is empty.
        val activeAccount = jba.accounts.value.filter {
            it.id == settings.jba.active
        }.firstOrNull()

        val accountFullName = activeAccount?.fullName?.trim() ?: "Steve Jobs"
        val accountEmail = activeAccount?.email ?: "demo.user@mail.example"

        // remember keeps the value from the first composition, so a later change of active account
        // does not reset the edited field.
        val nameState = remember {
            mutableStateOf(accountFullName)
        }
        val seedState = remember {
            mutableStateOf(accountEmail)
        }

        // When a field is cleared, ifEmpty passes the account value or demo fallback to the avatar
        // instead of the empty text.
        Avatar(
            name = nameState.value.ifEmpty { accountFullName },
            seed = seedState.value.ifEmpty { accountEmail }
        )

        Spacer(Modifier.width(2.unit))

        Column {
            Row(
                verticalAlignment = Alignment.Top
            ) {
                // alignByBaseline on the label and the input lines up their text baselines; the
                // row's Top alignment applies only to the spacer.
                jewel.Label("Name:", Modifier.alignByBaseline())
                Spacer(Modifier.width(0.5.unit))
                // The handler is remembered with nameState as key, so one instance is reused
                // across recompositions while that state object stays the same.
                Input(
                    value = nameState.value,
                    onValueChange = remember(nameState) { NameStateHandler(nameState) },
                    placeholder = accountFullName,
                    modifier = Modifier.alignByBaseline().width(220.dp)
                )
            }

            Spacer(Modifier.height(0.5.unit))

            Row(
                verticalAlignment = Alignment.Top
            ) {
                jewel.Label("Seed:", Modifier.alignByBaseline())
                Spacer(Modifier.width(0.5.unit))
                Input(
                    value = seedState.value,
                    onValueChange = remember(seedState) { SeedStateHandler(seedState) },
                    placeholder = accountEmail,
                    modifier = Modifier.alignByBaseline().width(220.dp)
                )
            }
        }
    }
}
