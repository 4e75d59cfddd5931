/*
 * Builds one translated "Switch to" link for each account in otherAccounts, inside a VerticalZebra
 * layout. A click on a link runs SwitchAccountAction, which uses launchWithSession to ask the
 * provider to switch to that account by its id.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.Link
import compose.components.layout.VerticalZebra
import jewel.unit
import name.kropp.kotlinx.gettext.I18n

@Suppress("FunctionName")
internal class OtherAccountsZebra(
    private val otherAccounts: List<JetBrainsAccount>,
    private val i18n: I18n,
    private val statisticsManager: StatisticsManager,
    private val jba: JetBrainsAccountProvider
) {

    @Composable
    operator fun invoke(scope: ColumnScope): Unit {
        VerticalZebra(1.unit) {
            // Emits one Link per account in list order; an empty list leaves the layout without
            // links.
            otherAccounts.map {
                Link(
                    i18n.tr("Switch to {{account}}", "account" to it.email),
                    onClick = SwitchAccountAction(statisticsManager, jba, it)
                )
            }
        }
    }
}

/**
 * Makes the row's account the active one, in the provider's scope.
 */
private class SwitchAccountAction(
    private val statisticsManager: StatisticsManager,
    private val jba: JetBrainsAccountProvider,
    private val account: JetBrainsAccount
) : () -> Unit {
    override fun invoke() {
        // The switch runs inside launchWithSession, so invoke returns without waiting for it to
        // finish.
        jba.launchWithSession { jba.switchAccount(account.id) }
    }
}
