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
import com.jetbrains.toolbox.demo.localAccountManager
import com.jetbrains.toolbox.demo.localSettingsManager
import compose.components.Avatar
import jewel.Input
import jewel.Label
import jewel.unit

internal val ComposableSingletonsKitchenSink12: @Composable RowScope.() -> Unit = {
    Row(
        verticalAlignment = Alignment.CenterVertically
    ) {

        val accountManager = localAccountManager.current
        val jba = accountManager.jba
        val settingsManager = localSettingsManager.current
        val settings = settingsManager.settings.value
        val activeAccount = jba.accounts.value.filter {
            it.id == settings.jba.active
        }.firstOrNull()

        val accountFullName = activeAccount?.fullName?.trim() ?: "Steve Jobs"
        val accountEmail = activeAccount?.email ?: "demo.user@mail.example"

        var name by remember {
            mutableStateOf(accountFullName)
        }
        var seed by remember {
            mutableStateOf(accountEmail)
        }

        Avatar(
            name = name.ifEmpty { accountFullName },
            seed = seed.ifEmpty { accountEmail }
        )

        Spacer(Modifier.width(2.unit))

        Column {
            Row(
                verticalAlignment = Alignment.Top
            ) {
                jewel.Label("Name:", Modifier.alignByBaseline())
                Spacer(Modifier.width(0.5.unit))
                Input(
                    value = name,
                    onValueChange = {
                        name = it
                    },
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
                    value = seed,
                    onValueChange = {
                        seed = it
                    },
                    placeholder = accountEmail,
                    modifier = Modifier.alignByBaseline().width(220.dp)
                )
            }
        }
    }
}
