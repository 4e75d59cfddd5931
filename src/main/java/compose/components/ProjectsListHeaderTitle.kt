/*
 * Composable header title for an organization's project group, showing the organization name with
 * the Space icon always displayed and a translated description for it.
 */
package compose.components

import androidx.compose.runtime.Composable
import compose.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

class ProjectsListHeaderTitle(
    private val organizationName: String,
    private val i18n: I18n
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        ItemTitle(
            organizationName,
            displayIcon = true,
            iconDescription = i18n.tr("Projects from Space"),
            iconContent = titleSpaceIconContent
        )
    }
}
