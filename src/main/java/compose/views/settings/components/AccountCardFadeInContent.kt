/*
 * Renders the active account as a card, built from the account list and services given at
 * construction. The class is itself a composable lambda that takes an AnimatedVisibilityScope, so
 * it can be used as the content of an animated visibility block, but the scope is never read.
 * Without an active account nothing is emitted. Otherwise the card's name, icon, description,
 * action and links slots are each filled by a separate component object, built from the same
 * account and services and invoked on the spot.
 */
package compose.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.manager.StatisticsManager
import compose.components.layout.Card
import name.kropp.kotlinx.gettext.I18n

internal class AccountCardFadeInContent(
    private val activeAccount: JetBrainsAccount?,
    private val accounts: List<JetBrainsAccount>,
    private val cardModifier: Modifier,
    private val dirty: Int,
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager,
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
) : @Composable (AnimatedVisibilityScope) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) = composeAccountCardContent()

    @Composable
    private fun composeAccountCardContent() {
        // A null activeAccount returns before Card is called, so no card is emitted at all rather
        // than one with blank fields.
        val account = activeAccount ?: return

        val email = account.email
        // Falls back to the e-mail when the account has no full name
        val fullName = account.fullName
            .ifEmpty { email }
            .trim()
        // Other accounts are matched by id and not by object equality, so a separate copy of the
        // active account is also left out of the list.
        val visibleAccounts =
            accounts.filter { candidate -> candidate.id != account.id }

        Card(
            name = {
                AccountNameText(
                    accounts,
                    fullName,
                    i18n,
                    osIntegrationManager
                )(this)
            },
            icon = {
                AccountAvatar(fullName, email)()
            },
            modifier = cardModifier,
            description = {
                ActiveAccountEmails(account)(this)
            },
            action = {
                LogOutButton(i18n, jba, statisticsManager, account)(this)
            },
            links = if (visibleAccounts.isEmpty()) null else {
                {
                    OtherAccountsZebra(
                        visibleAccounts,
                        i18n,
                        statisticsManager,
                        jba
                    )(this)
                }
            },
        )
    }
}
