/*
 * Renders a translated "Log out" button for the active account. A click runs LogOutAction, which
 * records the logout in statistics and then starts the provider's logout for that account's id in
 * a coroutine.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import jewel.Button
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

@Suppress("FunctionName")
internal class LogOutButton(
    private val i18n: I18n,
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
    private val activeAccount: JetBrainsAccount
) {

    @Composable
    operator fun invoke(scope: RowScope): Unit {
        Button(
            i18n.tr("Log out"),
            LogOutAction(jba, statisticsManager, activeAccount),
        )
    }

}

/**
 * Logs the logout and logs the account out in the provider's scope.
 */
private class LogOutAction(
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
    private val activeAccount: JetBrainsAccount
) : () -> Unit {
    override fun invoke() {
        // Recorded synchronously before the launch, so the statistic is logged regardless of how
        // the logout ends.
        statisticsManager.logLogout()
        // Launched asynchronously, so invoke returns before the account is actually logged out.
        jba.launch { jba.logout(activeAccount.id) }
    }
}
