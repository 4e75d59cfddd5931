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

/**
 * Composable body of an AnimatedVisibility block for the account card; draws nothing unless an
 * active account is set.
 */
internal class AccountCardFadeInContent(
    private val activeAccount: JetBrainsAccount?,
    private val accounts: List<JetBrainsAccount>,
    private val cardModifier: Modifier,
    private val dirty: Int,
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager,
    private val jba: JetBrainsAccountProvider,
    private val statisticsManager: StatisticsManager,
) : Function3<AnimatedVisibilityScope, Composer?, Int, Unit> {

    @Composable
    @androidx.compose.runtime.ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(
        scope: AnimatedVisibilityScope,
        composer: Composer?,
        changed: Int
    ) = composeAccountCardContent()

    @Composable
    @androidx.compose.runtime.ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    private fun composeAccountCardContent() {
        // With no active account the whole card is skipped, header and footer included.
        val account = activeAccount ?: return

        val email = account.email
        // Falls back to the e-mail when the account has no full name
        val fullName = account.fullName
            .ifEmpty { email }
            .trim()
        // Other accounts are those whose id differs from the active one; duplicates of the active
        // id are dropped too.
        val visibleAccounts =
            accounts.filter { candidate -> candidate.id != account.id }

        Card(
            header = {
                AccountCardHeader(
                    accounts,
                    fullName,
                    i18n,
                    osIntegrationManager
                )
            },
            cardContent = {
                AccountCardAvatar(activeAccount = account)
            },
            modifier = cardModifier,
            content = {
                AccountCardSubtitle(
                    fullName,
                    email
                )
            },
            actions = {
                AccountCardActions(i18n, jba, statisticsManager, account)
            },
            footer = if (visibleAccounts.isEmpty()) null else {
                {
                    OtherAccountsSection(
                        visibleAccounts,
                        i18n,
                        statisticsManager,
                        jba
                    )
                }
            },
        )
    }
}
