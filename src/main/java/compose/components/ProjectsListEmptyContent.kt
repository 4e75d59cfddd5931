/*
 * Composable placeholder for a Space domain's project list when it has nothing to show. It finds
 * the instance URL and signed-in account for the domain. It then shows either a re-login prompt,
 * whose link starts the Space login, or a hint to favorite projects, whose link opens the projects
 * page in the browser.
 */
package compose.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.accounts.SpaceAccount
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.demo.LocalAccountManager
import jewel.unit
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import unnamed.APP_HORIZONTAL_PADDING

class ProjectsListEmptyContent(
    private val spaceInstances: List<SpaceServiceInstance>,
    private val domain: String,
    private val accounts: StateFlow<List<SpaceAccount>>,
    private val i18n: I18n,
    private val osIntegrationManager: OSIntegrationManager
) : @Composable (() -> Unit) {

    @Composable
    override fun invoke() {
        val instanceUrl = spaceInstances.firstOrNull { it.domain == domain }?.instanceUrl ?: "https://$domain"
        val account = accounts.value.firstOrNull { it.domain == domain }
        val isExpired = account?.expired
        val space = LocalAccountManager.current.space
        // A missing account leaves isExpired null, so it falls through to the favorites hint
        // rather than the login prompt.
        if (isExpired == true) {
            // isExpired can only be true when account is non-null, so the !! below cannot throw.
            TaggedText(
                i18n.tr(
                    "Your session has expired. Please [url]{{spaceURL}}|log in[/url] again.",
                    "spaceURL" to account!!.instanceUrl
                ),
                modifier = Modifier.padding(APP_HORIZONTAL_PADDING, 0.75.unit),
                onLinkClick = space::initiateLogin
            )
        } else {
            TaggedText(
                i18n.tr(
                    "No favorite projects yet. Add [url]{{projectsURL}}|projects[/url] to favorites in Space to access them from {{appName}}.",
                    "projectsURL" to "$instanceUrl/p",
                    "appName" to "Toolbox App"
                ),
                modifier = Modifier.padding(APP_HORIZONTAL_PADDING, 0.75.unit),
                onLinkClick = osIntegrationManager::openUrl
            )
        }
    }
}
