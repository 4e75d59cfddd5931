/*
 * Shows an account's full name inside a row. When more than one JetBrains account is held, it also
 * shows a context-help notice about linked emails. The notice's link is translated through I18n,
 * and a click passes the URL to LearnMoreAction, which opens it through the OS integration
 * manager.
 */
package compose.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import compose.components.TaggedText
import compose.components.form.TextWithContextHelp
import name.kropp.kotlinx.gettext.I18n

@Suppress("FunctionName")
internal class AccountNameText(
    private val accounts: List<JetBrainsAccount>,
    private val fullName: String,
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager
) {

    @Composable
    operator fun invoke(scope: RowScope): Unit {
        // Help appears only for two or more accounts; an empty or single-account list falls back
        // to plain text.
        if (accounts.size > 1) TextWithContextHelp(fullName, "") {
            // The {{url}} placeholder in the tagged text is filled from the "url" pair.
            TaggedText(i18n.tr(
                "We are dropping support for multiple JetBrains accounts in favor of linked emails. " +
                        "[url]{{url}}|Learn more[/url]",
                "url" to "https://help.example/linked-emails"
            ), onLinkClick = LearnMoreAction(osIntegrationManager))
        } else Text(text = fullName)
    }
}

/**
 * Opens the "Learn more" link of the help text in the browser.
 */
private class LearnMoreAction(private val osIntegrationManager: OSIntegrationManager) : (String) -> Unit {
    override fun invoke(url: String) {
        osIntegrationManager.openUrl(url)
    }
}
