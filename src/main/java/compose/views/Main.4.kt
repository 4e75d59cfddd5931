package compose.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.demo.LocalAccountManager
import com.jetbrains.toolbox.demo.LocalI18n
import compose.components.Link
import jewel.unit
import kotlinx.coroutines.launch
import unnamed.WARNING_TEXT_COLOR

@Composable
private fun EnterpriseAuthenticationWarning(
    actualConfig: TbeMachineConfig,
    iconTint: Color = WARNING_TEXT_COLOR.current,
) {
    // Starts collapsed; remember keeps the flag across recompositions, but it resets when this
    // warning leaves composition.
    var expandedState by remember { mutableStateOf(false) }
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    AuthenticationWarning(
        expandedState,
        { expandedState = true },
        { expandedState = false },
        iconTint,
    ) {
        Column {
            Text(
                i18n.tr(
                    "Log in to use IDEs, plugins, and configurations approved by {{companyName}}.",
                    "companyName" to actualConfig.companyName,
                )
            )
        }
    }
    // Only the width is set, so this gap separates the warning from the link only when the caller
    // lays them out side by side.
    Spacer(Modifier.width(1.unit))
    Link(
        i18n.tr("Log in"),
        onClick = {
            // the account manager is the coroutine scope the login runs in
            accountManager.launch {
                // Logs in with the same config whose company name the message shows.
                enterpriseAccountProvider.login(actualConfig)
            }
        },
        underlined = true,
    )
}
